/*
 * Binds the item_validation layout, exposing an image view and two text views held under a
 * LinearLayout root. inflate creates the tree, optionally adds it to a parent, and always ends in
 * bind. bind resolves the three views one after another and either returns a complete binding or
 * throws, naming the first view that could not be found.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class ItemValidationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivErrorType;

  @NonNull
  public final TextView txtId;

  @NonNull
  public final TextView txtMessage;

  private ItemValidationBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivErrorType,
      @NonNull TextView txtId, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.ivErrorType = ivErrorType;
    this.txtId = txtId;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemValidationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemValidationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_validation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemValidationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The return inside the block is the only way to succeed; every break jumps to the exception
    // code below with id still naming the view that was absent. For example, if ivErrorType and
    // txtId are found but txtMessage is not, id equals R.id.txtMessage when the block is left.
    missingId: {
      id = R.id.ivErrorType;
      ImageView ivErrorType = ViewBindings.findChildViewById(rootView, id);
      if (ivErrorType == null) {
        break missingId;
      }

      id = R.id.txtId;
      TextView txtId = ViewBindings.findChildViewById(rootView, id);
      if (txtId == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      // All three views were found, so the binding is built with no null fields; the root cast
      // expects a LinearLayout.
      return new ItemValidationBinding((LinearLayout) rootView, ivErrorType, txtId, txtMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
