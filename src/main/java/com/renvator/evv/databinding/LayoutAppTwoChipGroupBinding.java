/*
 * Binds the layout_app_two_chip_group layout: a LinearLayout root holding a delete button, two
 * chip groups of the same custom type, a prior-authorization search view and a text view. Each
 * inflate overload builds the tree, adds it to a parent only when asked, and passes the root to
 * bind. bind resolves the five child views in a fixed order and builds the binding only when all
 * of them are found. Because the two chip groups share a type, each one is told apart only by its
 * own id, chip_group_physician or chip_group_recipient.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;
import com.renvator.evv.utils.RecipientOrPhysicianChipGroup;
import com.renvator.evv.utils.views.SearchPriorAuthorizationView;

public final class LayoutAppTwoChipGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton buttonDelete;

  @NonNull
  public final RecipientOrPhysicianChipGroup chipGroupPhysician;

  @NonNull
  public final RecipientOrPhysicianChipGroup chipGroupRecipient;

  @NonNull
  public final SearchPriorAuthorizationView searchPriorAuthorizationView;

  @NonNull
  public final TextView tvRecipientOrder;

  private LayoutAppTwoChipGroupBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton buttonDelete,
      @NonNull RecipientOrPhysicianChipGroup chipGroupPhysician,
      @NonNull RecipientOrPhysicianChipGroup chipGroupRecipient,
      @NonNull SearchPriorAuthorizationView searchPriorAuthorizationView,
      @NonNull TextView tvRecipientOrder) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.chipGroupPhysician = chipGroupPhysician;
    this.chipGroupRecipient = chipGroupRecipient;
    this.searchPriorAuthorizationView = searchPriorAuthorizationView;
    this.tvRecipientOrder = tvRecipientOrder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppTwoChipGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppTwoChipGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned root as the item itself while still
    // using parent for layout params.
    View root = inflater.inflate(R.layout.layout_app_two_chip_group, parent, false);
    // Only an explicit request adds the item to parent; the overload without a parent passes
    // false, so its result is detached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppTwoChipGroupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A break from any failed lookup leaves the block with id set to the view that was not found,
    // and the code after the block turns that id into the exception message; only a full run
    // reaches the return.
    missingId: {
      id = R.id.buttonDelete;
      AppCompatImageButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      // The two chip groups are looked up by separate ids, so swapping R.id.chip_group_physician
      // and R.id.chip_group_recipient would swap which field holds which view.
      id = R.id.chip_group_physician;
      RecipientOrPhysicianChipGroup chipGroupPhysician = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupPhysician == null) {
        break missingId;
      }

      id = R.id.chip_group_recipient;
      RecipientOrPhysicianChipGroup chipGroupRecipient = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupRecipient == null) {
        break missingId;
      }

      id = R.id.searchPriorAuthorizationView;
      SearchPriorAuthorizationView searchPriorAuthorizationView = ViewBindings.findChildViewById(rootView, id);
      if (searchPriorAuthorizationView == null) {
        break missingId;
      }

      id = R.id.tvRecipientOrder;
      TextView tvRecipientOrder = ViewBindings.findChildViewById(rootView, id);
      if (tvRecipientOrder == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the two chip group fields share a
      // type, so a reordering here would still compile.
      return new LayoutAppTwoChipGroupBinding((LinearLayout) rootView, buttonDelete,
          chipGroupPhysician, chipGroupRecipient, searchPriorAuthorizationView, tvRecipientOrder);
    }
    // The message names whichever of the five ids failed first in the lookup order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
