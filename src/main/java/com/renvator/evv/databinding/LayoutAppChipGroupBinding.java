/*
 * Binds the layout_app_chip_group layout, which is inflated straight into a parent the caller
 * supplies instead of into a root of its own. The only inflate overload needs that parent: it adds
 * the layout's views to it and then binds the parent itself, so getRoot returns the parent. bind
 * then finds a chip group, a drop-down edit text and a hint text view under that root.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.renvator.evv.R;
import com.renvator.evv.utils.views.EditTextWithDropDownView;

import java.util.Objects;

public final class LayoutAppChipGroupBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final EditTextWithDropDownView editTextWithDropDown;

  @NonNull
  public final TextView textHint;

  private LayoutAppChipGroupBinding(@NonNull View rootView, @NonNull ChipGroup chipGroup,
      @NonNull EditTextWithDropDownView editTextWithDropDown, @NonNull TextView textHint) {
    this.rootView = rootView;
    this.chipGroup = chipGroup;
    this.editTextWithDropDown = editTextWithDropDown;
    this.textHint = textHint;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppChipGroupBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is mandatory because the views are placed into it; a null parent fails here with
    // a message naming the argument instead of deeper inside the inflater.
    Objects.requireNonNull(parent, "parent");
    // The two-argument inflate with a non-null root attaches the inflated views to parent, so the
    // parent is the view that bind searches next.
    inflater.inflate(R.layout.layout_app_chip_group, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutAppChipGroupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.chip_group;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.editTextWithDropDown;
      EditTextWithDropDownView editTextWithDropDown = ViewBindings.findChildViewById(rootView, id);
      if (editTextWithDropDown == null) {
        break missingId;
      }

      id = R.id.text_hint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      // No cast is applied: the root stays a plain View because it is whatever parent the caller
      // passed in.
      return new LayoutAppChipGroupBinding(rootView, chipGroup, editTextWithDropDown, textHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
