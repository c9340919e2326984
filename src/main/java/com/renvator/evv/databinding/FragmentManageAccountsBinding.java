/*
 * Binds the fragment_manage_accounts layout. bind finds a close button, an empty-list text view
 * and a header layout below a LinearLayout root, checking them in that order, and inflate runs
 * bind on a freshly created tree. The resulting binding holds only final references and performs
 * no later lookups.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentManageAccountsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonClose;

  @NonNull
  public final TextView emptyList;

  @NonNull
  public final LinearLayout headerView;

  private FragmentManageAccountsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonClose, @NonNull TextView emptyList,
      @NonNull LinearLayout headerView) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.emptyList = emptyList;
    this.headerView = headerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManageAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentManageAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that bind receives the layout's own top view; the parent,
    // if given, only shapes its layout parameters.
    View root = inflater.inflate(R.layout.fragment_manage_accounts, parent, false);
    // attachToParent true with a null parent throws on this call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentManageAccountsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // With buttonClose present but empty_list missing, the break leaves id at R.id.empty_list and
    // header_view is never searched.
    missingId: {
      id = R.id.buttonClose;
      ImageButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.empty_list;
      TextView emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.header_view;
      LinearLayout headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }

      // All three children are non-null here; only the root cast can still fail.
      return new FragmentManageAccountsBinding((LinearLayout) rootView, buttonClose, emptyList,
          headerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
