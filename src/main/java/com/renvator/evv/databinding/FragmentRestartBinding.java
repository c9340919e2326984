/*
 * Binds the restart screen layout, which holds a restart button and a cancel button under a
 * LinearLayout root. inflate expands R.layout.fragment_restart, and bind resolves both buttons by
 * id. The binding is created only when both are present; otherwise bind throws, naming the first
 * missing id.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentRestartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button environmentCancelRestartButton;

  @NonNull
  public final Button environmentRestartButton;

  private FragmentRestartBinding(@NonNull LinearLayout rootView,
      @NonNull Button environmentCancelRestartButton, @NonNull Button environmentRestartButton) {
    this.rootView = rootView;
    this.environmentCancelRestartButton = environmentCancelRestartButton;
    this.environmentRestartButton = environmentRestartButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRestartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRestartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done manually below. That keeps root as
    // the LinearLayout passed to bind, and it means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_restart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRestartBinding bind(@NonNull View rootView) {
    int id;
    // Cancel is looked up first. If both buttons are missing, the exception names
    // environment_cancel_restart_button, and the restart button is never searched.
    missingId: {
      Button environmentCancelRestartButton = ViewBindings.findChildViewById(rootView, R.id.environment_cancel_restart_button);
      if (environmentCancelRestartButton == null) {
        id = R.id.environment_cancel_restart_button;
        break missingId;
      }
      Button environmentRestartButton = ViewBindings.findChildViewById(rootView, R.id.environment_restart_button);
      if (environmentRestartButton == null) {
        id = R.id.environment_restart_button;
        break missingId;
      }
      // Reached only when both buttons were found; a root that is not a LinearLayout fails this
      // cast with ClassCastException.
      return new FragmentRestartBinding((LinearLayout) rootView, environmentCancelRestartButton,
          environmentRestartButton);
    }
    // Converts the recorded id into its package:type/entry resource name, so the
    // NullPointerException message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
