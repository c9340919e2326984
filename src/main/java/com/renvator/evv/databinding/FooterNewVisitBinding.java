/*
 * Binds the new-visit footer, a LinearLayout root holding two buttons, buttonSubmit and
 * buttonSubmitAndStart. Both inflate methods end in bind, which looks for buttonSubmit first and
 * buttonSubmitAndStart second. The first one not found is named in a NullPointerException and no
 * binding is built.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FooterNewVisitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up before buttonSubmitAndStart, so when both are missing the error names this one.
   */
  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final Button buttonSubmitAndStart;

  private FooterNewVisitBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSubmit,
      @NonNull Button buttonSubmitAndStart) {
    this.rootView = rootView;
    this.buttonSubmit = buttonSubmit;
    this.buttonSubmitAndStart = buttonSubmitAndStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterNewVisitBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, so the root gets no parent-based layout params and stays
    // outside any view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterNewVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.footer_new_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterNewVisitBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonSubmit;
      Button buttonSubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubmit == null) {
        break missingId;
      }

      id = R.id.buttonSubmitAndStart;
      Button buttonSubmitAndStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubmitAndStart == null) {
        break missingId;
      }

      // Cast fails with ClassCastException unless the root is a LinearLayout.
      return new FooterNewVisitBinding((LinearLayout) rootView, buttonSubmit, buttonSubmitAndStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
