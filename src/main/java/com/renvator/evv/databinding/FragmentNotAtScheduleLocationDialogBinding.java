/*
 * Binds the fragment_not_at_schedule_location_dialog layout, rooted at a ScrollView, to final
 * fields for cancel, dismiss and start-visit controls, a variance text field and two text views.
 * Both inflate overloads inflate the layout and pass its root to bind. bind resolves the six
 * children one by one and constructs the binding only when every one exists. A missing child stops
 * the lookup at once and throws NullPointerException naming that child, so later ids in the
 * sequence are never checked.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentNotAtScheduleLocationDialogBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot, which narrows the return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final ImageButton buttonDismissModal;

  @NonNull
  public final Button buttonStartVisit;

  /**
   * Bound from R.id.editTextVisitVariance, where the otherwise matching address dialog binding
   * uses editTextVisitLocation.
   */
  @NonNull
  public final EditText editTextVisitVariance;

  @NonNull
  public final TextView labelFieldAddress;

  @NonNull
  public final TextView textMessage;

  private FragmentNotAtScheduleLocationDialogBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonCancel, @NonNull ImageButton buttonDismissModal,
      @NonNull Button buttonStartVisit, @NonNull EditText editTextVisitVariance,
      @NonNull TextView labelFieldAddress, @NonNull TextView textMessage) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDismissModal = buttonDismissModal;
    this.buttonStartVisit = buttonStartVisit;
    this.editTextVisitVariance = editTextVisitVariance;
    this.labelFieldAddress = labelFieldAddress;
    this.textMessage = textMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotAtScheduleLocationDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, giving a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotAtScheduleLocationDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; parent only informs layout params, and the explicit
    // addView below requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_not_at_schedule_location_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotAtScheduleLocationDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonDismissModal;
      ImageButton buttonDismissModal = ViewBindings.findChildViewById(rootView, id);
      if (buttonDismissModal == null) {
        break missingId;
      }

      id = R.id.buttonStartVisit;
      Button buttonStartVisit = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartVisit == null) {
        break missingId;
      }

      id = R.id.editTextVisitVariance;
      EditText editTextVisitVariance = ViewBindings.findChildViewById(rootView, id);
      if (editTextVisitVariance == null) {
        break missingId;
      }

      id = R.id.labelFieldAddress;
      TextView labelFieldAddress = ViewBindings.findChildViewById(rootView, id);
      if (labelFieldAddress == null) {
        break missingId;
      }

      id = R.id.textMessage;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      // The cast to ScrollView throws ClassCastException if bind was handed a root of another
      // type.
      return new FragmentNotAtScheduleLocationDialogBinding((ScrollView) rootView, buttonCancel,
          buttonDismissModal, buttonStartVisit, editTextVisitVariance, labelFieldAddress,
          textMessage);
    }
    // For example, if editTextVisitVariance is absent, id still equals R.id.editTextVisitVariance
    // and the message ends with com.renvator.evv:id/editTextVisitVariance.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
