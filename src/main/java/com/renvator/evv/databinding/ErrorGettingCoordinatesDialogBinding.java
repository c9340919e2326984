/*
 * Binds the dialog shown when coordinates could not be obtained: a ConstraintLayout root with
 * dismiss, proceed and retry controls and two text views. bind finds five children by id in a
 * fixed order and aborts with a NullPointerException naming the first one missing. The sixth
 * field, errorGettingCoordinatesDialog, is not looked up; it is the root itself. The private
 * constructor runs only when every lookup succeeds.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class ErrorGettingCoordinatesDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView buttonDismiss;

  @NonNull
  public final TextView buttonProceed;

  @NonNull
  public final TextView buttonRetry;

  /**
   * Same object as rootView; bind assigns it by casting the root, not by an id search.
   */
  @NonNull
  public final ConstraintLayout errorGettingCoordinatesDialog;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  private ErrorGettingCoordinatesDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView buttonDismiss, @NonNull TextView buttonProceed,
      @NonNull TextView buttonRetry,
      @NonNull ConstraintLayout errorGettingCoordinatesDialog, @NonNull TextView textView,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.buttonDismiss = buttonDismiss;
    this.buttonProceed = buttonProceed;
    this.buttonRetry = buttonRetry;
    this.errorGettingCoordinatesDialog = errorGettingCoordinatesDialog;
    this.textView = textView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorGettingCoordinatesDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorGettingCoordinatesDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.error_getting_coordinates_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorGettingCoordinatesDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonDismiss;
      TextView buttonDismiss = ViewBindings.findChildViewById(rootView, id);
      if (buttonDismiss == null) {
        break missingId;
      }

      id = R.id.buttonProceed;
      TextView buttonProceed = ViewBindings.findChildViewById(rootView, id);
      if (buttonProceed == null) {
        break missingId;
      }

      id = R.id.buttonRetry;
      TextView buttonRetry = ViewBindings.findChildViewById(rootView, id);
      if (buttonRetry == null) {
        break missingId;
      }

      // No lookup here, so id is not reassigned and this step cannot break out of the block. A
      // root that is not a ConstraintLayout throws ClassCastException instead of the named-id
      // exception.
      ConstraintLayout errorGettingCoordinatesDialog = (ConstraintLayout) rootView;

      // If this lookup fails, id was set just above, so the message names textView rather than the
      // previous id, buttonRetry.
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new ErrorGettingCoordinatesDialogBinding((ConstraintLayout) rootView, buttonDismiss,
          buttonProceed, buttonRetry, errorGettingCoordinatesDialog, textView, textView2);
    }
    // The name is that of the id searched last. For example, it is textView2 when the first four
    // lookups succeed and the fifth fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
