/*
 * Binds the fragment_duration_picker layout, a LinearLayout root holding the number_picker_hour
 * and number_picker_minute NumberPickers. inflate produces the tree, and bind resolves both
 * pickers or fails with the first missing id, so a returned binding always has both pickers set.
 * Picker ranges and values are not configured here.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentDurationPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NumberPicker numberPickerHour;

  @NonNull
  public final NumberPicker numberPickerMinute;

  private FragmentDurationPickerBinding(@NonNull LinearLayout rootView,
      @NonNull NumberPicker numberPickerHour, @NonNull NumberPicker numberPickerMinute) {
    this.rootView = rootView;
    this.numberPickerHour = numberPickerHour;
    this.numberPickerMinute = numberPickerMinute;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDurationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDurationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; because attachToRoot is false, the root LinearLayout
    // itself is returned, and it is added to the parent afterwards only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_duration_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDurationPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The hour picker is checked first, so if both pickers are missing the exception names
      // number_picker_hour.
      id = R.id.number_picker_hour;
      NumberPicker numberPickerHour = ViewBindings.findChildViewById(rootView, id);
      if (numberPickerHour == null) {
        break missingId;
      }

      id = R.id.number_picker_minute;
      NumberPicker numberPickerMinute = ViewBindings.findChildViewById(rootView, id);
      if (numberPickerMinute == null) {
        break missingId;
      }

      return new FragmentDurationPickerBinding((LinearLayout) rootView, numberPickerHour,
          numberPickerMinute);
    }
    // getResourceName gives the full name of the failing id; for example, it ends in
    // id/number_picker_minute when only the minute picker is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
