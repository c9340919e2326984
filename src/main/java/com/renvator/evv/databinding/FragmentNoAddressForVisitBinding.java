/*
 * Binds the fragment_no_address_for_visit layout, whose root is a ScrollView, to final fields for
 * two buttons, a dismiss image button, a visit-location text field and two text views. Callers
 * inflate through either inflate overload, which hands the root to bind. bind looks up the six
 * children in declaration order and stops at the first absent one by throwing NullPointerException
 * with that id's resource name. Nothing is cached or shared between instances: every inflate or
 * bind call yields a new binding over the views it was given.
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

public final class FragmentNoAddressForVisitBinding implements ViewBinding {
  /**
   * getRoot returns this view, the same object bind received, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final ImageButton buttonDismissModal;

  @NonNull
  public final Button buttonStartVisit;

  @NonNull
  public final EditText editTextVisitLocation;

  @NonNull
  public final TextView labelFieldAddress;

  @NonNull
  public final TextView textMessage;

  private FragmentNoAddressForVisitBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonCancel, @NonNull ImageButton buttonDismissModal,
      @NonNull Button buttonStartVisit, @NonNull EditText editTextVisitLocation,
      @NonNull TextView labelFieldAddress, @NonNull TextView textMessage) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDismissModal = buttonDismissModal;
    this.buttonStartVisit = buttonStartVisit;
    this.editTextVisitLocation = editTextVisitLocation;
    this.labelFieldAddress = labelFieldAddress;
    this.textMessage = textMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNoAddressForVisitBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root gets no layout params from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNoAddressForVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while never attaching lets the inflater use the parent's layout params; the
    // real attach happens in the branch below and throws NullPointerException if attachToParent is
    // true and parent is null.
    View root = inflater.inflate(R.layout.fragment_no_address_for_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoAddressForVisitBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups run in declaration order, so when several views are absent only the first is
    // reported, buttonCancel ahead of buttonDismissModal and so on.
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

      id = R.id.editTextVisitLocation;
      EditText editTextVisitLocation = ViewBindings.findChildViewById(rootView, id);
      if (editTextVisitLocation == null) {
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

      // Reached only when all six lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new FragmentNoAddressForVisitBinding((ScrollView) rootView, buttonCancel,
          buttonDismissModal, buttonStartVisit, editTextVisitLocation, labelFieldAddress,
          textMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
