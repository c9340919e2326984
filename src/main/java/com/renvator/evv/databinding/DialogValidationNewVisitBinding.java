/*
 * Binds the new-visit validation dialog, whose root is a ScrollView holding two buttons and a
 * RecyclerView for validation messages. bind looks up the three children in a fixed order:
 * buttonMakeCorrection, buttonSaveWOCorrection, then validationMessageList. It stops at the first
 * one missing and reports its resource name in a NullPointerException. The private constructor
 * runs only after all three are found, so every public field of a returned binding is non-null.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class DialogValidationNewVisitBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonMakeCorrection;

  @NonNull
  public final Button buttonSaveWOCorrection;

  /**
   * bind only finds this list view; any adapter or layout manager has to be set by the caller.
   */
  @NonNull
  public final RecyclerView validationMessageList;

  private DialogValidationNewVisitBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonMakeCorrection, @NonNull Button buttonSaveWOCorrection,
      @NonNull RecyclerView validationMessageList) {
    this.rootView = rootView;
    this.buttonMakeCorrection = buttonMakeCorrection;
    this.buttonSaveWOCorrection = buttonSaveWOCorrection;
    this.validationMessageList = validationMessageList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogValidationNewVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogValidationNewVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view the layout root, which is what bind
    // casts to ScrollView. Attaching, if asked for, is done by addView next.
    View root = inflater.inflate(R.layout.dialog_validation_new_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogValidationNewVisitBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonMakeCorrection;
      Button buttonMakeCorrection = ViewBindings.findChildViewById(rootView, id);
      if (buttonMakeCorrection == null) {
        break missingId;
      }

      id = R.id.buttonSaveWOCorrection;
      Button buttonSaveWOCorrection = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveWOCorrection == null) {
        break missingId;
      }

      id = R.id.validationMessageList;
      RecyclerView validationMessageList = ViewBindings.findChildViewById(rootView, id);
      if (validationMessageList == null) {
        break missingId;
      }

      return new DialogValidationNewVisitBinding((ScrollView) rootView, buttonMakeCorrection,
          buttonSaveWOCorrection, validationMessageList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
