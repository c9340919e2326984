/*
 * Binds layout_delete_message_menu_icon, whose binding exposes only the LinearLayout root and no
 * child views. inflate creates the tree, adds it to a parent only when asked, and passes it to
 * bind, which wraps the root after a null check.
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

import java.util.Objects;

public final class LayoutDeleteMessageMenuIconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutDeleteMessageMenuIconBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDeleteMessageMenuIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDeleteMessageMenuIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached; the explicit add below is the only place it joins parent.
    View root = inflater.inflate(R.layout.layout_delete_message_menu_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDeleteMessageMenuIconBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-view exception; a null root is the only case
    // rejected before the cast.
    Objects.requireNonNull(rootView, "rootView");

    // The cast throws ClassCastException if the root passed in is not a LinearLayout.
    return new LayoutDeleteMessageMenuIconBinding((LinearLayout) rootView);
  }
}
