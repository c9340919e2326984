/*
 * Turns the fragment_header_main layout into typed view references. inflate builds the tree and
 * passes its root to bind, which finds six child views by ID and hands them, with the root cast to
 * RelativeLayout, to the private constructor. A missing child ends in a NullPointerException
 * naming its resource, and a root of another type ends in a ClassCastException.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentHeaderMainBinding implements ViewBinding {
  /**
   * Same object that bind received; getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final ImageView ivSlideLogo;

  @NonNull
  public final LinearLayout layoutUserName;

  @NonNull
  public final ImageButton menuExit;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textUserName;

  private FragmentHeaderMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout frameContainer, @NonNull ImageView ivSlideLogo,
      @NonNull LinearLayout layoutUserName, @NonNull ImageButton menuExit,
      @NonNull TextView textName, @NonNull TextView textUserName) {
    this.rootView = rootView;
    this.frameContainer = frameContainer;
    this.ivSlideLogo = ivSlideLogo;
    this.layoutUserName = layoutUserName;
    this.menuExit = menuExit;
    this.textName = textName;
    this.textUserName = textUserName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because with it set the inflater returns the parent rather than the
    // new root that bind needs; parent is still passed so the root's layout parameters are built
    // for it.
    View root = inflater.inflate(R.layout.fragment_header_main, parent, false);
    // A true flag with a null parent fails here, since addView is then called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHeaderMainBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // If frame_container is found but ivSlideLogo is not, the break leaves id at R.id.ivSlideLogo,
    // the four later lookups never run, and the message ends with that ID's full resource name.
    missingId: {
      id = R.id.frame_container;
      FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, id);
      if (frameContainer == null) {
        break missingId;
      }

      id = R.id.ivSlideLogo;
      ImageView ivSlideLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivSlideLogo == null) {
        break missingId;
      }

      id = R.id.layoutUserName;
      LinearLayout layoutUserName = ViewBindings.findChildViewById(rootView, id);
      if (layoutUserName == null) {
        break missingId;
      }

      id = R.id.menu_exit;
      ImageButton menuExit = ViewBindings.findChildViewById(rootView, id);
      if (menuExit == null) {
        break missingId;
      }

      id = R.id.textName;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.textUserName;
      TextView textUserName = ViewBindings.findChildViewById(rootView, id);
      if (textUserName == null) {
        break missingId;
      }

      // The cast is the only type check on the root; every child passed here is already known to
      // be non-null.
      return new FragmentHeaderMainBinding((RelativeLayout) rootView, frameContainer, ivSlideLogo,
          layoutUserName, menuExit, textName, textUserName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
