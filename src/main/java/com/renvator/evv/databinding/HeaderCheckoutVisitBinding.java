/*
 * Binds the header_checkout_visit layout: a LinearLayout root holding two TextViews found by ID.
 * Both inflate methods create the root and give it to bind. bind returns a binding only if both
 * TextViews exist, and otherwise throws a NullPointerException naming the first absent ID.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

/**
 * View binding class for header_checkout_visit.xml
 */
public final class HeaderCheckoutVisitBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot. It must be a LinearLayout, or the cast in bind throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textActualEndTime;

  @NonNull
  public final TextView textActualStartTime;

  private HeaderCheckoutVisitBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textActualEndTime, @NonNull TextView textActualStartTime) {
    this.rootView = rootView;
    this.textActualEndTime = textActualEndTime;
    this.textActualStartTime = textActualStartTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderCheckoutVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderCheckoutVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching, and added by hand only when asked. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.header_checkout_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderCheckoutVisitBinding bind(@NonNull View rootView) {
    int id;
    // The end-time view is checked before the start-time view. When neither exists, the exception
    // names text_actual_end_time.
    missingId: {
      id = R.id.text_actual_end_time;
      TextView textActualEndTime = ViewBindings.findChildViewById(rootView, id);
      if (textActualEndTime == null) {
        break missingId;
      }

      id = R.id.text_actual_start_time;
      TextView textActualStartTime = ViewBindings.findChildViewById(rootView, id);
      if (textActualStartTime == null) {
        break missingId;
      }

      return new HeaderCheckoutVisitBinding((LinearLayout) rootView, textActualEndTime,
          textActualStartTime);
    }
    // The ID left by the failed step is resolved to its full resource name and put into the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
