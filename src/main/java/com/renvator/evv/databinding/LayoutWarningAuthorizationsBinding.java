/*
 * Binds layout_warning_authorizations, whose root is a MaterialCardView. After inflate builds the
 * tree from the resource, bind exposes that same card twice, as rootView and as the public
 * offlineModeBanner, without any child lookups.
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

public final class LayoutWarningAuthorizationsBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Holds the root card itself, the same object that getRoot returns.
   */
  @NonNull
  public final MaterialCardView offlineModeBanner;

  private LayoutWarningAuthorizationsBinding(@NonNull MaterialCardView rootView,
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
  public static LayoutWarningAuthorizationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params to the inflated root. The root is attached by addView only when
   * attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static LayoutWarningAuthorizationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_warning_authorizations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutWarningAuthorizationsBinding bind(@NonNull View rootView) {
    // A null root throws with the message rootView before the cast is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    MaterialCardView offlineModeBanner = (MaterialCardView) rootView;

    return new LayoutWarningAuthorizationsBinding((MaterialCardView) rootView, offlineModeBanner);
  }
}
