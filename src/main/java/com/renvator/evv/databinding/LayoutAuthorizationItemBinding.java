/*
 * Binds the layout_authorization_item layout, a LinearLayout root that holds two buttons, a nested
 * LinearLayout and ten text views named in pairs such as tvDates and tvDatesValue. Each inflate
 * overload creates the tree, attaches it to a parent only on request, and always finishes in bind.
 * bind looks up all thirteen child views in the order the fields are declared and constructs the
 * binding only after every lookup succeeds. The first view found missing stops the lookups, and
 * its resource name goes into the thrown exception.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class LayoutAuthorizationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCollapse;

  @NonNull
  public final Button btnRemove;

  /**
   * This is a container inside the root; bind finds it by id the same way as the text views, so
   * any views nested inside it can still be found by the later lookups.
   */
  @NonNull
  public final LinearLayout llAuthorizationMoreInfo;

  @NonNull
  public final TextView tvDates;

  @NonNull
  public final TextView tvDatesValue;

  @NonNull
  public final TextView tvPA;

  @NonNull
  public final TextView tvPAValue;

  @NonNull
  public final TextView tvProcedureCode;

  @NonNull
  public final TextView tvProcedureCodeValue;

  @NonNull
  public final TextView tvTasks;

  @NonNull
  public final TextView tvTasksValue;

  @NonNull
  public final TextView tvType;

  @NonNull
  public final TextView tvTypeValue;

  /**
   * Private, so the only way in is through bind, which calls it only after all thirteen views were
   * found; none of the fields can therefore be null.
   */
  private LayoutAuthorizationItemBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCollapse, @NonNull Button btnRemove,
      @NonNull LinearLayout llAuthorizationMoreInfo, @NonNull TextView tvDates,
      @NonNull TextView tvDatesValue, @NonNull TextView tvPA, @NonNull TextView tvPAValue,
      @NonNull TextView tvProcedureCode, @NonNull TextView tvProcedureCodeValue,
      @NonNull TextView tvTasks, @NonNull TextView tvTasksValue, @NonNull TextView tvType,
      @NonNull TextView tvTypeValue) {
    this.rootView = rootView;
    this.btnCollapse = btnCollapse;
    this.btnRemove = btnRemove;
    this.llAuthorizationMoreInfo = llAuthorizationMoreInfo;
    this.tvDates = tvDates;
    this.tvDatesValue = tvDatesValue;
    this.tvPA = tvPA;
    this.tvPAValue = tvPAValue;
    this.tvProcedureCode = tvProcedureCode;
    this.tvProcedureCodeValue = tvProcedureCodeValue;
    this.tvTasks = tvTasks;
    this.tvTasksValue = tvTasksValue;
    this.tvType = tvType;
    this.tvTypeValue = tvTypeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAuthorizationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAuthorizationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The item is inflated detached even when a parent is given, so the root returned is the
    // item's own LinearLayout.
    View root = inflater.inflate(R.layout.layout_authorization_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAuthorizationItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each of the thirteen steps sets id, searches under rootView and breaks out on null; the
    // single return at the end of the block is reached only when every step succeeds.
    missingId: {
      // The buttons are checked first, so a layout missing both btnCollapse and tvTypeValue
      // reports btnCollapse.
      id = R.id.btnCollapse;
      Button btnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapse == null) {
        break missingId;
      }

      id = R.id.btnRemove;
      Button btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.llAuthorizationMoreInfo;
      LinearLayout llAuthorizationMoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (llAuthorizationMoreInfo == null) {
        break missingId;
      }

      id = R.id.tvDates;
      TextView tvDates = ViewBindings.findChildViewById(rootView, id);
      if (tvDates == null) {
        break missingId;
      }

      id = R.id.tvDatesValue;
      TextView tvDatesValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDatesValue == null) {
        break missingId;
      }

      id = R.id.tvPA;
      TextView tvPA = ViewBindings.findChildViewById(rootView, id);
      if (tvPA == null) {
        break missingId;
      }

      id = R.id.tvPAValue;
      TextView tvPAValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPAValue == null) {
        break missingId;
      }

      id = R.id.tvProcedureCode;
      TextView tvProcedureCode = ViewBindings.findChildViewById(rootView, id);
      if (tvProcedureCode == null) {
        break missingId;
      }

      id = R.id.tvProcedureCodeValue;
      TextView tvProcedureCodeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvProcedureCodeValue == null) {
        break missingId;
      }

      id = R.id.tvTasks;
      TextView tvTasks = ViewBindings.findChildViewById(rootView, id);
      if (tvTasks == null) {
        break missingId;
      }

      id = R.id.tvTasksValue;
      TextView tvTasksValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTasksValue == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // tvTypeValue is the last lookup; it alone is reported only when the twelve views before it
      // were all found.
      id = R.id.tvTypeValue;
      TextView tvTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTypeValue == null) {
        break missingId;
      }

      // The thirteen views are passed in constructor order; since most share the TextView type, a
      // mix-up between pairs such as tvPA and tvPAValue would still compile and bind the wrong
      // view to a field.
      return new LayoutAuthorizationItemBinding((LinearLayout) rootView, btnCollapse, btnRemove,
          llAuthorizationMoreInfo, tvDates, tvDatesValue, tvPA, tvPAValue, tvProcedureCode,
          tvProcedureCodeValue, tvTasks, tvTasksValue, tvType, tvTypeValue);
    }
    // id holds the last value assigned before the break, so the resource name matches the failed
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
