/*
 * Binds the support center layout, whose single required child is a ComposeView under a
 * RelativeLayout root. inflate expands R.layout.fragment_support_center, and bind resolves that
 * view by id. The ComposeView is the only child the binding exposes.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentSupportCenterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ComposeView composeViewSupportCenter;

  private FragmentSupportCenterBinding(@NonNull RelativeLayout rootView,
      @NonNull ComposeView composeViewSupportCenter) {
    this.rootView = rootView;
    this.composeViewSupportCenter = composeViewSupportCenter;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is manual, so root stays the
    // RelativeLayout and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_support_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportCenterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Searched among the root's descendants. If absent, the exception message names
      // compose_view_support_center.
      ComposeView composeViewSupportCenter = ViewBindings.findChildViewById(rootView, R.id.compose_view_support_center);
      if (composeViewSupportCenter == null) {
        id = R.id.compose_view_support_center;
        break missingId;
      }
      // The root cast runs only after the lookup succeeds. So a missing ComposeView is reported
      // before a wrong root type would be.
      return new FragmentSupportCenterBinding((RelativeLayout) rootView, composeViewSupportCenter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
