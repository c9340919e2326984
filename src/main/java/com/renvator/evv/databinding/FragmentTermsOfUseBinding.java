/*
 * Gives typed access to the views of the fragment_terms_of_use layout, so callers skip repeated
 * lookups. Both inflate methods end in bind, which is also the entry point for an already inflated
 * root. bind resolves six child views by ID and builds the holder only when every one is found. At
 * the first gap it throws a NullPointerException naming that resource, so a partly filled binding
 * is never returned. All fields are final and are set once in the private constructor.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;
import com.renvator.evv.utils.ObservableWebView;

/**
 * View binding class for fragment_terms_of_use.xml
 */
public final class FragmentTermsOfUseBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed only through getRoot. bind casts the root to
   * FrameLayout, so a layout with another root type fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout acceptTermsRequired;

  @NonNull
  public final Button buttonAccept;

  @NonNull
  public final CheckBox checkboxTerms;

  @NonNull
  public final TextView hintRead;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Declared as the custom ObservableWebView type, so the element with this ID must be that class
   * or a subclass. Otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final ObservableWebView webViewTermsOfUse;

  private FragmentTermsOfUseBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout acceptTermsRequired, @NonNull Button buttonAccept,
      @NonNull CheckBox checkboxTerms, @NonNull TextView hintRead,
      @NonNull ProgressBar progressBar, @NonNull ObservableWebView webViewTermsOfUse) {
    this.rootView = rootView;
    this.acceptTermsRequired = acceptTermsRequired;
    this.buttonAccept = buttonAccept;
    this.checkboxTerms = checkboxTerms;
    this.hintRead = hintRead;
    this.progressBar = progressBar;
    this.webViewTermsOfUse = webViewTermsOfUse;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTermsOfUseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTermsOfUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from it, while false keeps
    // the root detached until the explicit addView below. When attachToParent is true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.fragment_terms_of_use, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTermsOfUseBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block where each step stores its ID in id before the lookup. A break therefore
    // leaves id holding the first view not found, checked in the order below.
    missingId: {
      id = R.id.accept_terms_required;
      LinearLayout acceptTermsRequired = ViewBindings.findChildViewById(rootView, id);
      if (acceptTermsRequired == null) {
        break missingId;
      }

      id = R.id.button_accept;
      Button buttonAccept = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccept == null) {
        break missingId;
      }

      id = R.id.checkbox_terms;
      CheckBox checkboxTerms = ViewBindings.findChildViewById(rootView, id);
      if (checkboxTerms == null) {
        break missingId;
      }

      id = R.id.hint_read;
      TextView hintRead = ViewBindings.findChildViewById(rootView, id);
      if (hintRead == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.web_view_terms_of_use;
      ObservableWebView webViewTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (webViewTermsOfUse == null) {
        break missingId;
      }

      return new FragmentTermsOfUseBinding((FrameLayout) rootView, acceptTermsRequired,
          buttonAccept, checkboxTerms, hintRead, progressBar, webViewTermsOfUse);
    }
    // Converts the numeric ID to its full resource name, for example package:id/button_accept, so
    // the exception message names the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
