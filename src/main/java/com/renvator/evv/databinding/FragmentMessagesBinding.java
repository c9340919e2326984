/*
 * Binds the fragment_messages layout. bind finds a delete button, a check box, a delete layout and
 * a filter spinner under a LinearLayout root and passes them to the private constructor, and
 * inflate supplies bind with a new tree. Checks run in declaration order, so the exception names
 * only the first absent view.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public fields are final and set once in the constructor, so callers read the same views for
   * the life of the binding.
   */
  @NonNull
  public final ImageButton buttonDelete;

  @NonNull
  public final CheckBox checkboxAll;

  @NonNull
  public final LinearLayout layoutDelete;

  @NonNull
  public final Spinner spinnerFilter;

  private FragmentMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonDelete, @NonNull CheckBox checkboxAll,
      @NonNull LinearLayout layoutDelete, @NonNull Spinner spinnerFilter) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.checkboxAll = checkboxAll;
    this.layoutDelete = layoutDelete;
    this.spinnerFilter = spinnerFilter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's root; with true the inflater would return
    // the parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_messages, parent, false);
    // Needs a non-null parent whenever the flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessagesBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // If button_delete and checkbox_all exist but layout_delete does not, id is R.id.layout_delete
    // at the break and spinnerFilter is never looked up.
    missingId: {
      id = R.id.button_delete;
      ImageButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.checkbox_all;
      CheckBox checkboxAll = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAll == null) {
        break missingId;
      }

      id = R.id.layout_delete;
      LinearLayout layoutDelete = ViewBindings.findChildViewById(rootView, id);
      if (layoutDelete == null) {
        break missingId;
      }

      id = R.id.spinnerFilter;
      Spinner spinnerFilter = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFilter == null) {
        break missingId;
      }

      // Only the cast to LinearLayout can fail at this point.
      return new FragmentMessagesBinding((LinearLayout) rootView, buttonDelete, checkboxAll,
          layoutDelete, spinnerFilter);
    }
    // The resource name, not the raw integer, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
