/*
 * Binds layout_non_editable_note, wrapping its LinearLayout root without looking up any child.
 * inflate builds the tree from that resource and passes the root to bind, and getRoot returns it
 * unchanged.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvator.evv.R;

public final class LayoutNonEditableNoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutNonEditableNoteBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNonEditableNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated against parent for its layout params, then added by hand only when
   * attachToParent is true. A null parent is allowed only when attachToParent is false.
   */
  @NonNull
  public static LayoutNonEditableNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_non_editable_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNonEditableNoteBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutNonEditableNoteBinding((LinearLayout) rootView);
  }
}
