/*
 * Binds the fragment_patient layout, rooted at a LinearLayout, to a ComposeView for patient
 * details and a FrameLayout named documentFragment. Either inflate overload leads to bind, which
 * looks up the ComposeView first and the FrameLayout second. The first one absent ends the lookup
 * with a NullPointerException carrying its resource name.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentPatientBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComposeView composeViewPatientDetails;

  /**
   * A plain FrameLayout; this binding only holds it and places nothing inside it.
   */
  @NonNull
  public final FrameLayout documentFragment;

  private FragmentPatientBinding(@NonNull LinearLayout rootView,
      @NonNull ComposeView composeViewPatientDetails, @NonNull FrameLayout documentFragment) {
    this.rootView = rootView;
    this.composeViewPatientDetails = composeViewPatientDetails;
    this.documentFragment = documentFragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPatientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPatientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, with parent supplying layout params only; attachToParent true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_patient, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPatientBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.compose_view_patient_details;
      ComposeView composeViewPatientDetails = ViewBindings.findChildViewById(rootView, id);
      if (composeViewPatientDetails == null) {
        break missingId;
      }

      id = R.id.documentFragment;
      FrameLayout documentFragment = ViewBindings.findChildViewById(rootView, id);
      if (documentFragment == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException for a root of any other type.
      return new FragmentPatientBinding((LinearLayout) rootView, composeViewPatientDetails,
          documentFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
