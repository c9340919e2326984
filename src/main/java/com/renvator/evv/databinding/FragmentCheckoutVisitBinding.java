/*
 * Wraps the fragment_checkout_visit layout, whose root is itself a ComposeView, so there are no
 * child views to look up. inflate builds the view and passes it to bind, which only casts the
 * root; getRoot and composeViewVisitSummary therefore return the same object.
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

import java.util.Objects;

public final class FragmentCheckoutVisitBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeViewVisitSummary;

  private FragmentCheckoutVisitBinding(@NonNull ComposeView rootView,
      @NonNull ComposeView composeViewVisitSummary) {
    this.rootView = rootView;
    this.composeViewVisitSummary = composeViewVisitSummary;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCheckoutVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCheckoutVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_checkout_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCheckoutVisitBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id path. A null root fails here with a
    // NullPointerException naming rootView, and a root that is not a ComposeView fails on the cast
    // below.
    Objects.requireNonNull(rootView, "rootView");
    ComposeView composeViewVisitSummary = (ComposeView) rootView;

    return new FragmentCheckoutVisitBinding((ComposeView) rootView, composeViewVisitSummary);
  }
}
