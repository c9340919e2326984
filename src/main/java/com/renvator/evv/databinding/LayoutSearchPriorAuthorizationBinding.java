/*
 * Binds layout_search_prior_authorization: a LinearLayout root holding an
 * EditTextWithDropDownView, two LinearLayouts and two plain Views. inflate builds the tree, and
 * bind looks up the five children by id in field order. On the first miss it throws with the
 * missing view's resource name, so a returned binding holds every view. Callers read the views
 * through the public final fields and the root through getRoot.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;
import com.renvator.evv.utils.views.EditTextWithDropDownView;

public final class LayoutSearchPriorAuthorizationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditTextWithDropDownView authorizationsEditTextWithDropDown;

  @NonNull
  public final LinearLayout containerSearchPrior;

  /**
   * Typed only as View, so callers get no widget-specific methods without a cast; the same holds
   * for containerSearchPriorLineB.
   */
  @NonNull
  public final View containerSearchPriorLineA;

  @NonNull
  public final View containerSearchPriorLineB;

  @NonNull
  public final LinearLayout llAuthorizationContainer;

  private LayoutSearchPriorAuthorizationBinding(@NonNull LinearLayout rootView,
      @NonNull EditTextWithDropDownView authorizationsEditTextWithDropDown,
      @NonNull LinearLayout containerSearchPrior, @NonNull View containerSearchPriorLineA,
      @NonNull View containerSearchPriorLineB, @NonNull LinearLayout llAuthorizationContainer) {
    this.rootView = rootView;
    this.authorizationsEditTextWithDropDown = authorizationsEditTextWithDropDown;
    this.containerSearchPrior = containerSearchPrior;
    this.containerSearchPriorLineA = containerSearchPriorLineA;
    this.containerSearchPriorLineB = containerSearchPriorLineB;
    this.llAuthorizationContainer = llAuthorizationContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSearchPriorAuthorizationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent with attachment off applies the parent's layout params to the root.
   * attachToParent true then calls addView, so parent must be non-null.
   */
  @NonNull
  public static LayoutSearchPriorAuthorizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_search_prior_authorization, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSearchPriorAuthorizationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookup order matters for the message: if both authorizationsEditTextWithDropDown and
    // llAuthorizationContainer were missing, only the first would be reported.
    missingId: {
      id = R.id.authorizationsEditTextWithDropDown;
      // The lookup's generic result is assigned straight to the custom view type, so a view with
      // this id but of another class would fail at this assignment with ClassCastException.
      EditTextWithDropDownView authorizationsEditTextWithDropDown = ViewBindings
          .findChildViewById(rootView, id);
      if (authorizationsEditTextWithDropDown == null) {
        break missingId;
      }

      // Resource ids use underscores, as in container_search_prior, while fields are camelCase;
      // the exception message uses the resource name.
      id = R.id.container_search_prior;
      LinearLayout containerSearchPrior = ViewBindings.findChildViewById(rootView, id);
      if (containerSearchPrior == null) {
        break missingId;
      }

      id = R.id.container_search_prior_line_a;
      View containerSearchPriorLineA = ViewBindings.findChildViewById(rootView, id);
      if (containerSearchPriorLineA == null) {
        break missingId;
      }

      id = R.id.container_search_prior_line_b;
      View containerSearchPriorLineB = ViewBindings.findChildViewById(rootView, id);
      if (containerSearchPriorLineB == null) {
        break missingId;
      }

      id = R.id.llAuthorizationContainer;
      LinearLayout llAuthorizationContainer = ViewBindings.findChildViewById(rootView, id);
      if (llAuthorizationContainer == null) {
        break missingId;
      }

      return new LayoutSearchPriorAuthorizationBinding((LinearLayout) rootView,
          authorizationsEditTextWithDropDown, containerSearchPrior, containerSearchPriorLineA,
          containerSearchPriorLineB, llAuthorizationContainer);
    }
    // getResourceName maps the id that failed back to its name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
