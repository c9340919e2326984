/*
 * Holds typed references to the views of the toolbar-wrapper activity layout, whose root is a
 * LinearLayout. Both inflate methods end in bind, which also accepts an already inflated root.
 * bind looks up nine child views by id and builds the instance only when all nine are found. If
 * any is absent, no binding is created and a NullPointerException names the missing id.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class ActivityToolbarWrapperBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView drawerIcon;

  @NonNull
  public final TextView drawerText;

  @NonNull
  public final TextView drawerTextMenu;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView homeMenuButton;

  @NonNull
  public final TextView titleWrapper;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout visitsMenu;

  @NonNull
  public final LinearLayout wrapperBackButton;

  private ActivityToolbarWrapperBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView drawerIcon, @NonNull TextView drawerText,
      @NonNull TextView drawerTextMenu, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageView homeMenuButton, @NonNull TextView titleWrapper, @NonNull Toolbar toolbar,
      @NonNull LinearLayout visitsMenu, @NonNull LinearLayout wrapperBackButton) {
    this.rootView = rootView;
    this.drawerIcon = drawerIcon;
    this.drawerText = drawerText;
    this.drawerTextMenu = drawerTextMenu;
    this.fragmentContainer = fragmentContainer;
    this.homeMenuButton = homeMenuButton;
    this.titleWrapper = titleWrapper;
    this.toolbar = toolbar;
    this.visitsMenu = visitsMenu;
    this.wrapperBackButton = wrapperBackButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityToolbarWrapperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityToolbarWrapperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching. With a parent given, the inflater still builds layout
    // params for the root from that parent but returns the inflated root itself. Passing true
    // would return the parent, and bind would then search and cast the wrong view. When
    // attachToParent is true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_toolbar_wrapper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityToolbarWrapperBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order and the first failure breaks out. So if both drawer_icon and
    // drawer_text are missing, only drawer_icon is reported.
    missingId: {
      id = R.id.drawer_icon;
      AppCompatImageView drawerIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawerIcon == null) {
        break missingId;
      }

      id = R.id.drawer_text;
      TextView drawerText = ViewBindings.findChildViewById(rootView, id);
      if (drawerText == null) {
        break missingId;
      }

      id = R.id.drawer_text_menu;
      TextView drawerTextMenu = ViewBindings.findChildViewById(rootView, id);
      if (drawerTextMenu == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.home_menu_button;
      ImageView homeMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (homeMenuButton == null) {
        break missingId;
      }

      id = R.id.title_wrapper;
      TextView titleWrapper = ViewBindings.findChildViewById(rootView, id);
      if (titleWrapper == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.visits_menu;
      LinearLayout visitsMenu = ViewBindings.findChildViewById(rootView, id);
      if (visitsMenu == null) {
        break missingId;
      }

      id = R.id.wrapper_back_button;
      LinearLayout wrapperBackButton = ViewBindings.findChildViewById(rootView, id);
      if (wrapperBackButton == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view. The cast requires the layout root to be a
      // LinearLayout; any other root type throws ClassCastException here.
      return new ActivityToolbarWrapperBinding((LinearLayout) rootView, drawerIcon, drawerText,
          drawerTextMenu, fragmentContainer, homeMenuButton, titleWrapper, toolbar, visitsMenu,
          wrapperBackButton);
    }
    // Turns the numeric id of the first missing view into its resource name. For example, a
    // missing toolbar gives a name ending in id/toolbar, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
