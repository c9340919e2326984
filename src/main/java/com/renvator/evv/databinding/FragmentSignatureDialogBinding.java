/*
 * Binds the signature dialog layout. inflate expands R.layout.fragment_signature_dialog, and bind
 * resolves ten child views by id under a LinearLayout root. The views are two DrawingView pads,
 * one for the caregiver and one for the participant, a FrameLayout and a RelativeLayout, and
 * buttons for caregiver signature, participant signature, clear, complete, cancel and dismiss.
 * Callers reach them through the public fields, and bind throws instead of returning if any one
 * view is absent.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;
import com.renvator.evv.utils.DrawingView;

public final class FragmentSignatureDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonCaregiverSignature;

  @NonNull
  public final Button buttonClearSignature;

  @NonNull
  public final Button buttonComplete;

  /**
   * Dismiss is an ImageButton, unlike the other five buttons, which are plain Button views.
   */
  @NonNull
  public final ImageButton buttonDismiss;

  @NonNull
  public final Button buttonParticipantSignature;

  @NonNull
  public final FrameLayout drawingContainer;

  /**
   * The caregiver and participant pads are distinct DrawingView instances looked up under separate
   * ids. A layout with only one pad fails binding.
   */
  @NonNull
  public final DrawingView drawingViewCaregiver;

  @NonNull
  public final DrawingView drawingViewParticipant;

  @NonNull
  public final RelativeLayout layoutSignature;

  /**
   * Only bind calls this constructor, after all ten lookups succeed, so no field is ever null.
   */
  private FragmentSignatureDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonCaregiverSignature,
      @NonNull Button buttonClearSignature, @NonNull Button buttonComplete,
      @NonNull ImageButton buttonDismiss, @NonNull Button buttonParticipantSignature,
      @NonNull FrameLayout drawingContainer, @NonNull DrawingView drawingViewCaregiver,
      @NonNull DrawingView drawingViewParticipant, @NonNull RelativeLayout layoutSignature) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonCaregiverSignature = buttonCaregiverSignature;
    this.buttonClearSignature = buttonClearSignature;
    this.buttonComplete = buttonComplete;
    this.buttonDismiss = buttonDismiss;
    this.buttonParticipantSignature = buttonParticipantSignature;
    this.drawingContainer = drawingContainer;
    this.drawingViewCaregiver = drawingViewCaregiver;
    this.drawingViewParticipant = drawingViewParticipant;
    this.layoutSignature = layoutSignature;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignatureDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignatureDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attaching is done below so that root stays the
    // dialog's LinearLayout; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_signature_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignatureDialogBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup records its id and breaks to the throw after the block. Full success returns
    // from inside it.
    missingId: {
      // Lookups follow field declaration order. Ids mix camelCase, such as buttonCancel, with
      // snake_case, such as button_caregiver_signature, and each must match the layout exactly,
      // since a mismatched id is reported as missing.
      Button buttonCancel = ViewBindings.findChildViewById(rootView, R.id.buttonCancel);
      if (buttonCancel == null) {
        id = R.id.buttonCancel;
        break missingId;
      }
      Button buttonCaregiverSignature = ViewBindings.findChildViewById(rootView, R.id.button_caregiver_signature);
      if (buttonCaregiverSignature == null) {
        id = R.id.button_caregiver_signature;
        break missingId;
      }
      Button buttonClearSignature = ViewBindings.findChildViewById(rootView, R.id.buttonClearSignature);
      if (buttonClearSignature == null) {
        id = R.id.buttonClearSignature;
        break missingId;
      }
      Button buttonComplete = ViewBindings.findChildViewById(rootView, R.id.buttonComplete);
      if (buttonComplete == null) {
        id = R.id.buttonComplete;
        break missingId;
      }
      ImageButton buttonDismiss = ViewBindings.findChildViewById(rootView, R.id.buttonDismiss);
      if (buttonDismiss == null) {
        id = R.id.buttonDismiss;
        break missingId;
      }
      Button buttonParticipantSignature = ViewBindings.findChildViewById(rootView, R.id.button_participant_signature);
      if (buttonParticipantSignature == null) {
        id = R.id.button_participant_signature;
        break missingId;
      }
      FrameLayout drawingContainer = ViewBindings.findChildViewById(rootView, R.id.drawingContainer);
      if (drawingContainer == null) {
        id = R.id.drawingContainer;
        break missingId;
      }
      DrawingView drawingViewCaregiver = ViewBindings.findChildViewById(rootView, R.id.drawing_view_caregiver);
      if (drawingViewCaregiver == null) {
        id = R.id.drawing_view_caregiver;
        break missingId;
      }
      DrawingView drawingViewParticipant = ViewBindings.findChildViewById(rootView, R.id.drawing_view_participant);
      if (drawingViewParticipant == null) {
        id = R.id.drawing_view_participant;
        break missingId;
      }
      RelativeLayout layoutSignature = ViewBindings.findChildViewById(rootView, R.id.layoutSignature);
      if (layoutSignature == null) {
        id = R.id.layoutSignature;
        break missingId;
      }
      // The cast of the root to LinearLayout happens only here, after every child was found.
      return new FragmentSignatureDialogBinding((LinearLayout) rootView, buttonCancel,
          buttonCaregiverSignature, buttonClearSignature, buttonComplete, buttonDismiss,
          buttonParticipantSignature, drawingContainer, drawingViewCaregiver, drawingViewParticipant,
          layoutSignature);
    }
    // Builds the message from the package:type/entry name. For example, a missing participant pad
    // gives a message ending in com.renvator.evv:id/drawing_view_participant.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
