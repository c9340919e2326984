/*
 * Binds the hint variant of the caregiver-type spinner item, again a layout made of one TextView.
 * inflate builds the view and passes it to bind. bind rejects null, casts the root to TextView and
 * uses that same view as text1, so writing to text1 changes the root.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvator.evv.R;

public final class DropDownSpinnerItemHintCaregiverTypeBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private DropDownSpinnerItemHintCaregiverTypeBinding(@NonNull TextView rootView,
      @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DropDownSpinnerItemHintCaregiverTypeBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropDownSpinnerItemHintCaregiverTypeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the TextView as the returned view. With true the inflater would return
    // parent, and the TextView cast in bind would fail for a non-TextView parent.
    View root = inflater.inflate(R.layout.drop_down_spinner_item_hint_caregiver_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropDownSpinnerItemHintCaregiverTypeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView text1 = (TextView) rootView;

    return new DropDownSpinnerItemHintCaregiverTypeBinding((TextView) rootView, text1);
  }
}
