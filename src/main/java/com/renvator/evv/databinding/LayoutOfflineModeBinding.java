/*
 * Binds layout_offline_mode, whose root is a MaterialCardView from the Material library. After
 * inflate builds the tree, bind stores that one card both as rootView and as the public
 * offlineModeBanner, with no child lookups.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.renvator.evv.R;

public final class LayoutOfflineModeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The same card that getRoot returns, so changes through either reference affect one view.
   */
  @NonNull
  public final MaterialCardView offlineModeBanner;

  private LayoutOfflineModeBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView offlineModeBanner) {
    this.rootView = rootView;
    this.offlineModeBanner = offlineModeBanner;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOfflineModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation uses parent for layout params only. Attaching is done by addView when attachToParent
   * is true, which then needs a non-null parent.
   */
  @NonNull
  public static LayoutOfflineModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_offline_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutOfflineModeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    MaterialCardView offlineModeBanner = (MaterialCardView) rootView;

    return new LayoutOfflineModeBinding((MaterialCardView) rootView, offlineModeBanner);
  }
}
