/*
 * Binds the fragment_help_and_support layout. inflate creates the views, and bind finds the three
 * buttons beneath the root and wraps them, with the root cast to LinearLayout, in a binding whose
 * fields never change. Lookups run in a fixed order (buttonDismissModal, then buttonHelpCenter,
 * then buttonMaybeLater), so when several are missing only the first is named in the exception.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentHelpAndSupportBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot, which narrows the return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonDismissModal;

  @NonNull
  public final Button buttonHelpCenter;

  @NonNull
  public final Button buttonMaybeLater;

  /**
   * Reached only from bind, after all three buttons have been found.
   */
  private FragmentHelpAndSupportBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonDismissModal, @NonNull Button buttonHelpCenter,
      @NonNull Button buttonMaybeLater) {
    this.rootView = rootView;
    this.buttonDismissModal = buttonDismissModal;
    this.buttonHelpCenter = buttonHelpCenter;
    this.buttonMaybeLater = buttonMaybeLater;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpAndSupportBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters built for a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpAndSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that root is the layout's own top view, not the parent.
    View root = inflater.inflate(R.layout.fragment_help_and_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpAndSupportBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      id = R.id.buttonDismissModal;
      ImageButton buttonDismissModal = ViewBindings.findChildViewById(rootView, id);
      if (buttonDismissModal == null) {
        break missingId;
      }

      id = R.id.buttonHelpCenter;
      Button buttonHelpCenter = ViewBindings.findChildViewById(rootView, id);
      if (buttonHelpCenter == null) {
        break missingId;
      }

      id = R.id.buttonMaybeLater;
      Button buttonMaybeLater = ViewBindings.findChildViewById(rootView, id);
      if (buttonMaybeLater == null) {
        break missingId;
      }

      return new FragmentHelpAndSupportBinding((LinearLayout) rootView, buttonDismissModal,
          buttonHelpCenter, buttonMaybeLater);
    }
    // id still holds the lookup that failed; getResourceName turns it into the full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
