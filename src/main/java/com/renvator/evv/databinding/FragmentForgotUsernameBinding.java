/*
 * Holds typed references to three views of R.layout.fragment_forgot_username: a return-to-login
 * button, one EditText and a retrieve button, all under a ConstraintLayout root. inflate builds
 * the layout, optionally adds it to a parent, and passes the root to bind. bind finds each id in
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

public final class FragmentForgotUsernameBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonReturnToLogin;

  @NonNull
  public final EditText forgotusernameEpInput;

  @NonNull
  public final Button forgotusernameRetrieveusernameButton;

  /**
   * Private, so instances come only from bind once every lookup has returned a view.
   */
  private FragmentForgotUsernameBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonReturnToLogin, @NonNull EditText forgotusernameEpInput,
      @NonNull Button forgotusernameRetrieveusernameButton) {
    this.rootView = rootView;
    this.buttonReturnToLogin = buttonReturnToLogin;
    this.forgotusernameEpInput = forgotusernameEpInput;
    this.forgotusernameRetrieveusernameButton = forgotusernameRetrieveusernameButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForgotUsernameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForgotUsernameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the layout's own root rather than the parent; with
    // attachToParent true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.fragment_forgot_username, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order is buttonReturnToLogin, then the input, then the retrieve button; if only the
   * last two are missing, the error names forgotusername_ep_input.
   */
  @NonNull
  public static FragmentForgotUsernameBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.buttonReturnToLogin;
      Button buttonReturnToLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonReturnToLogin == null) {
        break missingId;
      }

      id = R.id.forgotusername_ep_input;
      EditText forgotusernameEpInput = ViewBindings.findChildViewById(rootView, id);
      if (forgotusernameEpInput == null) {
        break missingId;
      }

      id = R.id.forgotusername_retrieveusername_button;
      Button forgotusernameRetrieveusernameButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotusernameRetrieveusernameButton == null) {
        break missingId;
      }

      // Reached only when all three views were found; the cast requires a ConstraintLayout root,
      // or it throws ClassCastException.
      return new FragmentForgotUsernameBinding((ConstraintLayout) rootView, buttonReturnToLogin,
          forgotusernameEpInput, forgotusernameRetrieveusernameButton);
    }
    // Resolves the failing id to its package:id/entry name so that the NullPointerException
    // message names the view that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
