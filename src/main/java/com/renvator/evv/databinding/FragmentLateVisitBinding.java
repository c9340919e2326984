/*
 * Binds the fragment_late_visit layout, whose root is itself a ComposeView, so bind does no child
 * lookups and only casts the root.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.renvator.evv.R;

public final class FragmentLateVisitBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  /**
   * Refers to the same object as rootView, since bind passes the root for both.
   */
  @NonNull
  public final ComposeView composeViewLateVisit;

  private FragmentLateVisitBinding(@NonNull ComposeView rootView,
      @NonNull ComposeView composeViewLateVisit) {
    this.rootView = rootView;
    this.composeViewLateVisit = composeViewLateVisit;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLateVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLateVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any failure after this comes from the cast in bind, as there are no IDs to look up.
    View root = inflater.inflate(R.layout.fragment_late_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLateVisitBinding bind(@NonNull View rootView) {
    // This explicit check, despite the annotation, makes a null root fail with a message naming
    // the parameter instead of failing at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    ComposeView composeViewLateVisit = (ComposeView) rootView;

    return new FragmentLateVisitBinding((ComposeView) rootView, composeViewLateVisit);
  }
}
