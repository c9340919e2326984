/*
 * Binds the cancel-visit fragment layout, whose only view is a ComposeView root, also exposed as
 * composeViewCancelVisit. bind performs no id lookups: it rejects null, casts the root and stores
 * it twice. So content set on composeViewCancelVisit is set on the root that getRoot returns.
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

public final class FragmentCancelVisitBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeViewCancelVisit;

  private FragmentCancelVisitBinding(@NonNull ComposeView rootView,
      @NonNull ComposeView composeViewCancelVisit) {
    this.rootView = rootView;
    this.composeViewCancelVisit = composeViewCancelVisit;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCancelVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCancelVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so that the ComposeView itself, not the parent, is passed to
    // bind and cast.
    View root = inflater.inflate(R.layout.fragment_cancel_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCancelVisitBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ComposeView composeViewCancelVisit = (ComposeView) rootView;

    return new FragmentCancelVisitBinding((ComposeView) rootView, composeViewCancelVisit);
  }
}
