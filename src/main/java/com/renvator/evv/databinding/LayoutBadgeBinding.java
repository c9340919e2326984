/*
 * Binds layout_badge, whose root is itself the badge TextView, so bind does no child lookup. It
 * casts the root and stores that same view as both rootView and textViewBadgeCount. The inflate
 * overloads work as in the other item bindings: they build the view, add it to a parent only on
 * request and end in bind.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvator.evv.R;

import java.util.Objects;

public final class LayoutBadgeBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textViewBadgeCount;

  private LayoutBadgeBinding(@NonNull TextView rootView, @NonNull TextView textViewBadgeCount) {
    this.rootView = rootView;
    this.textViewBadgeCount = textViewBadgeCount;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBadgeBinding bind(@NonNull View rootView) {
    // bind has no missing-id path here; the null check is the only failure before the cast, which
    // throws ClassCastException if the root is not a TextView.
    Objects.requireNonNull(rootView, "rootView");
    TextView textViewBadgeCount = (TextView) rootView;

    // Both arguments are the same object, so any text set through textViewBadgeCount is shown by
    // the view that getRoot returns.
    return new LayoutBadgeBinding((TextView) rootView, textViewBadgeCount);
  }
}
