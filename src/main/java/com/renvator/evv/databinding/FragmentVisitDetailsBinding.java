/*
 * Binds the fragment_visit_details layout, whose root is itself a ComposeView. Both inflate
 * methods go through bind, which only checks for null and casts, with no child lookups by ID.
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

/**
 * View binding class for fragment_visit_details.xml
 */
public final class FragmentVisitDetailsBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeViewVisitDetails;

  @SuppressWarnings("NullableProblems")
  private FragmentVisitDetailsBinding(@NonNull ComposeView rootView) {
    this.rootView = rootView;
    // Both fields refer to the same ComposeView object, because the root is the only view this
    // binding holds.
    this.composeViewVisitDetails = rootView;
  }

  @Override
  @SuppressWarnings("NullableProblems")
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVisitDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVisitDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_visit_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVisitDetailsBinding bind(@NonNull View rootView) {
    // This check runs even though the parameter is annotated, because Java callers can still pass
    // null. The cast below then throws ClassCastException if the root is not a ComposeView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    ComposeView rootViewComposeView = (ComposeView) rootView;
    return new FragmentVisitDetailsBinding(rootViewComposeView);
  }
}
