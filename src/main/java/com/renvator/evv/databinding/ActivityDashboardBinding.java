/*
 * Wraps the inflated dashboard layout in a ViewBinding whose only content is its DrawerLayout
 * root. Both inflate overloads end in bind, which rejects null and casts the root, so every
 * instance holds a DrawerLayout.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.renvator.evv.R;

/**
 * A root-only binding for activity_dashboard. DashboardActivity looks its views up by id after
 * setContentView, so no child view is bound here; getRoot is the only accessor.
 */
public final class ActivityDashboardBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Private, so instances come only from bind, after its null check and cast.
   */
  private ActivityDashboardBinding(@NonNull DrawerLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and attaching is done by hand below, so root is
    // always the inflated layout itself.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // @NonNull is not checked at run time. Without this check, a null root would yield a binding
    // whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a DrawerLayout, or this cast throws ClassCastException.
    return new ActivityDashboardBinding((DrawerLayout) rootView);
  }
}
