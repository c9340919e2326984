/*
 * Binds layout_new_activity_icon, a LinearLayout root with no child views exposed. inflate builds
 * the tree and bind wraps its root, so getRoot is the only view this class gives out.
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

public final class LayoutNewActivityIconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutNewActivityIconBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNewActivityIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the root is added to parent after inflation, so parent must then be
   * non-null. Otherwise parent only supplies layout params.
   */
  @NonNull
  public static LayoutNewActivityIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_new_activity_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNewActivityIconBinding bind(@NonNull View rootView) {
    // A null root throws at once with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutNewActivityIconBinding((LinearLayout) rootView);
  }
}
