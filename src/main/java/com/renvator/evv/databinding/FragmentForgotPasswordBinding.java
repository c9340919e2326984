/*
 * Holds typed references to three views of R.layout.fragment_forgot_password: a return-to-login
 * button, a reset button and one EditText, all under a ConstraintLayout root. inflate builds the
 * layout, optionally adds it to a parent, and passes the root to bind. bind finds each id in
 * declaration order and either returns a holder with all three views or throws naming the first id
 * it could not find.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonReturnToLogin;

  @NonNull
  public final Button passwordhelpResetpasswordButton;

  @NonNull
  public final EditText passwordhelpUepInput;

  /**
   * Private, so instances come only from bind after all three lookups have succeeded.
   */
  private FragmentForgotPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonReturnToLogin, @NonNull Button passwordhelpResetpasswordButton,
      @NonNull EditText passwordhelpUepInput) {
    this.rootView = rootView;
    this.buttonReturnToLogin = buttonReturnToLogin;
    this.passwordhelpResetpasswordButton = passwordhelpResetpasswordButton;
    this.passwordhelpUepInput = passwordhelpUepInput;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout's own root reaches bind; the parent only shapes its layout
    // params, and when attachToParent is true it must be non-null.
    View root = inflater.inflate(R.layout.fragment_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks buttonReturnToLogin first, then the reset button, then the input; if all three are
   * absent, the error names buttonReturnToLogin.
   */
  @NonNull
  public static FragmentForgotPasswordBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.buttonReturnToLogin;
      Button buttonReturnToLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonReturnToLogin == null) {
        break missingId;
      }

      id = R.id.passwordhelp_resetpassword_button;
      Button passwordhelpResetpasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (passwordhelpResetpasswordButton == null) {
        break missingId;
      }

      id = R.id.passwordhelp_uep_input;
      EditText passwordhelpUepInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordhelpUepInput == null) {
        break missingId;
      }

      // The cast requires the root given to bind to be a ConstraintLayout, or it throws
      // ClassCastException.
      return new FragmentForgotPasswordBinding((ConstraintLayout) rootView, buttonReturnToLogin,
          passwordhelpResetpasswordButton, passwordhelpUepInput);
    }
    // Converts the failing id to its package:id/entry name so that the NullPointerException
    // message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
