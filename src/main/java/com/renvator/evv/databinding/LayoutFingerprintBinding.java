/*
 * Binds layout_fingerprint, whose FrameLayout root is itself exposed as fingerprintLayout, along
 * with two TextViews, textBiometricDescription and usePasscode. inflate builds the tree, and bind
 * checks that both text views exist and throws if either is missing. The finished binding holds
 * the views in final fields.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class LayoutFingerprintBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same object as rootView, because bind assigns the cast root to both.
   */
  @NonNull
  public final FrameLayout fingerprintLayout;

  @NonNull
  public final TextView textBiometricDescription;

  @NonNull
  public final TextView usePasscode;

  private LayoutFingerprintBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fingerprintLayout, @NonNull TextView textBiometricDescription,
      @NonNull TextView usePasscode) {
    this.rootView = rootView;
    this.fingerprintLayout = fingerprintLayout;
    this.textBiometricDescription = textBiometricDescription;
    this.usePasscode = usePasscode;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFingerprintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent without attaching applies the parent's layout params. attachToParent
   * true then needs a non-null parent for addView.
   */
  @NonNull
  public static LayoutFingerprintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_fingerprint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFingerprintBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The root is taken as fingerprintLayout by a cast rather than a lookup, so only the two text
    // views can cause the missing-view exception.
    missingId: {
      FrameLayout fingerprintLayout = (FrameLayout) rootView;

      id = R.id.textBiometricDescription;
      TextView textBiometricDescription = ViewBindings.findChildViewById(rootView, id);
      if (textBiometricDescription == null) {
        break missingId;
      }

      // The resource id here is use_passcode while the field is usePasscode, so a missing view is
      // reported by the resource name, not the field name.
      id = R.id.use_passcode;
      TextView usePasscode = ViewBindings.findChildViewById(rootView, id);
      if (usePasscode == null) {
        break missingId;
      }

      return new LayoutFingerprintBinding((FrameLayout) rootView, fingerprintLayout,
          textBiometricDescription, usePasscode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
