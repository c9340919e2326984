/*
 * Binds the fragment_home layout, whose RelativeLayout root holds a single ComposeView. bind looks
 * that one view up and wraps it with the root, and inflate is a shortcut that creates the tree
 * first.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found below the root by the compose_view_visit_home ID; bind fails before construction if it
   * is absent, so this field is never null.
   */
  @NonNull
  public final ComposeView composeViewVisitHome;

  private FragmentHomeBinding(@NonNull RelativeLayout rootView,
      @NonNull ComposeView composeViewVisitHome) {
    this.rootView = rootView;
    this.composeViewVisitHome = composeViewVisitHome;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Requires a non-null parent when true, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      id = R.id.compose_view_visit_home;
      ComposeView composeViewVisitHome = ViewBindings.findChildViewById(rootView, id);
      if (composeViewVisitHome == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here even though the child
      // was found.
      return new FragmentHomeBinding((RelativeLayout) rootView, composeViewVisitHome);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
