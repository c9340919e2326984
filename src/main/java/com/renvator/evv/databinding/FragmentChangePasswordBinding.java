/*
 * Holds typed references to the views of the fragment_change_password layout, so callers need no
 * repeated id lookups. Either inflate overload turns the layout resource into a view tree and
 * hands it to bind. bind resolves seventeen child views by id in a fixed order and only then
 * builds the holder through the private constructor. If any view is absent, bind throws before an
 * instance exists, so every public field of a constructed binding is non-null. getRoot returns the
 * ConstraintLayout that bind received.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentChangePasswordBinding implements ViewBinding {
  /**
   * The top-level view that bind received; it is private and exposed only through getRoot, which
   * narrows the ViewBinding return type to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonChangePassword;

  /**
   * Both ComposeView fields are plain view hosts here; nothing in this class sets their content,
   * so callers must do that themselves.
   */
  @NonNull
  public final ComposeView composeViewPasswordMatch;

  @NonNull
  public final ComposeView composeViewPasswordPolicies;

  @NonNull
  public final TextView confirmNewPasswordLabel;

  @NonNull
  public final TextView heading;

  @NonNull
  public final RelativeLayout layoutOldPassword;

  @NonNull
  public final ImageView loginEyevisibilityindicatorConfirmPassword;

  @NonNull
  public final ImageView loginEyevisibilityindicatorNewPassword;

  @NonNull
  public final ImageView loginEyevisibilityindicatorOldPassword;

  @NonNull
  public final TextView newPasswordLabel;

  @NonNull
  public final TextView oldPasswordLabel;

  @NonNull
  public final LinearLayout passwordMessageLayout;

  @NonNull
  public final TextView textChangePasswordMessage;

  @NonNull
  public final EditText textConfirmPassword;

  @NonNull
  public final EditText textNewPassword;

  @NonNull
  public final EditText textOldPassword;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * every argument was found; arguments are stored as given, in field order.
   */
  private FragmentChangePasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonChangePassword,
      @NonNull ComposeView composeViewPasswordMatch, @NonNull ComposeView composeViewPasswordPolicies,
      @NonNull TextView confirmNewPasswordLabel, @NonNull TextView heading,
      @NonNull RelativeLayout layoutOldPassword,
      @NonNull ImageView loginEyevisibilityindicatorConfirmPassword,
      @NonNull ImageView loginEyevisibilityindicatorNewPassword,
      @NonNull ImageView loginEyevisibilityindicatorOldPassword,
      @NonNull TextView newPasswordLabel, @NonNull TextView oldPasswordLabel,
      @NonNull LinearLayout passwordMessageLayout, @NonNull TextView textChangePasswordMessage,
      @NonNull EditText textConfirmPassword, @NonNull EditText textNewPassword,
      @NonNull EditText textOldPassword) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonChangePassword = buttonChangePassword;
    this.composeViewPasswordMatch = composeViewPasswordMatch;
    this.composeViewPasswordPolicies = composeViewPasswordPolicies;
    this.confirmNewPasswordLabel = confirmNewPasswordLabel;
    this.heading = heading;
    this.layoutOldPassword = layoutOldPassword;
    this.loginEyevisibilityindicatorConfirmPassword = loginEyevisibilityindicatorConfirmPassword;
    this.loginEyevisibilityindicatorNewPassword = loginEyevisibilityindicatorNewPassword;
    this.loginEyevisibilityindicatorOldPassword = loginEyevisibilityindicatorOldPassword;
    this.newPasswordLabel = newPasswordLabel;
    this.oldPasswordLabel = oldPasswordLabel;
    this.passwordMessageLayout = passwordMessageLayout;
    this.textChangePasswordMessage = textChangePasswordMessage;
    this.textConfirmPassword = textConfirmPassword;
    this.textNewPassword = textNewPassword;
    this.textOldPassword = textOldPassword;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the inflated root gets no layout params from a parent and
    // stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned View is the layout root itself rather
    // than the parent; a non-null parent is still used to build layout params for it.
    View root = inflater.inflate(R.layout.fragment_change_password, parent, false);
    // Attaching is done by hand after inflation; passing true requires a non-null parent, because
    // addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChangePasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup, so when a lookup returns null the break leaves id
      // holding that exact view's id. Lookups run in field order, so if both button_cancel and
      // textOldPassword were missing, only button_cancel would be reported.
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonChangePassword;
      Button buttonChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangePassword == null) {
        break missingId;
      }

      id = R.id.compose_view_password_match;
      ComposeView composeViewPasswordMatch = ViewBindings.findChildViewById(rootView, id);
      if (composeViewPasswordMatch == null) {
        break missingId;
      }

      id = R.id.compose_view_password_policies;
      ComposeView composeViewPasswordPolicies = ViewBindings.findChildViewById(rootView, id);
      if (composeViewPasswordPolicies == null) {
        break missingId;
      }

      id = R.id.confirmNewPasswordLabel;
      TextView confirmNewPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (confirmNewPasswordLabel == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.layoutOldPassword;
      RelativeLayout layoutOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutOldPassword == null) {
        break missingId;
      }

      id = R.id.login_eyevisibilityindicator_confirm_password;
      ImageView loginEyevisibilityindicatorConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginEyevisibilityindicatorConfirmPassword == null) {
        break missingId;
      }

      id = R.id.login_eyevisibilityindicator_new_password;
      ImageView loginEyevisibilityindicatorNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginEyevisibilityindicatorNewPassword == null) {
        break missingId;
      }

      id = R.id.login_eyevisibilityindicator_old_password;
      ImageView loginEyevisibilityindicatorOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginEyevisibilityindicatorOldPassword == null) {
        break missingId;
      }

      id = R.id.newPasswordLabel;
      TextView newPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordLabel == null) {
        break missingId;
      }

      id = R.id.oldPasswordLabel;
      TextView oldPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (oldPasswordLabel == null) {
        break missingId;
      }

      id = R.id.passwordMessageLayout;
      LinearLayout passwordMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordMessageLayout == null) {
        break missingId;
      }

      id = R.id.textChangePasswordMessage;
      TextView textChangePasswordMessage = ViewBindings.findChildViewById(rootView, id);
      if (textChangePasswordMessage == null) {
        break missingId;
      }

      id = R.id.textConfirmPassword;
      EditText textConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (textConfirmPassword == null) {
        break missingId;
      }

      id = R.id.textNewPassword;
      EditText textNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (textNewPassword == null) {
        break missingId;
      }

      id = R.id.textOldPassword;
      EditText textOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (textOldPassword == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded. The cast assumes the layout's root is a
      // ConstraintLayout; a root of another type fails here with ClassCastException rather than
      // the missing-view error.
      return new FragmentChangePasswordBinding((ConstraintLayout) rootView, buttonCancel,
          buttonChangePassword, composeViewPasswordMatch, composeViewPasswordPolicies,
          confirmNewPasswordLabel, heading, layoutOldPassword,
          loginEyevisibilityindicatorConfirmPassword, loginEyevisibilityindicatorNewPassword,
          loginEyevisibilityindicatorOldPassword, newPasswordLabel, oldPasswordLabel,
          passwordMessageLayout, textChangePasswordMessage, textConfirmPassword, textNewPassword,
          textOldPassword);
    }
    // Converts the numeric id into its full resource name, in package:type/entry form, so the
    // error message names the missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    // The binding is never returned with an absent view; the failure is reported as
    // NullPointerException, which matches the non-null contract of the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
