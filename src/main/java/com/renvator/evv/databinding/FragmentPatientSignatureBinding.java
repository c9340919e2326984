/*
 * Binds fragment_patient_signature, whose root view is itself a ComposeView, so bind needs no
 * child lookups. The same ComposeView object fills both the private root and
 * composeViewVisitSignOff, and getRoot returns it.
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

public final class FragmentPatientSignatureBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeViewVisitSignOff;

  private FragmentPatientSignatureBinding(@NonNull ComposeView rootView,
      @NonNull ComposeView composeViewVisitSignOff) {
    this.rootView = rootView;
    this.composeViewVisitSignOff = composeViewVisitSignOff;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPatientSignatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPatientSignatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_patient_signature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPatientSignatureBinding bind(@NonNull View rootView) {
    // This explicit check is the only guard against a null root, since no lookups run that would
    // otherwise fail; the message is just the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as the sign-off view; a root that is not a ComposeView throws
    // ClassCastException here.
    ComposeView composeViewVisitSignOff = (ComposeView) rootView;

    return new FragmentPatientSignatureBinding((ComposeView) rootView, composeViewVisitSignOff);
  }
}
