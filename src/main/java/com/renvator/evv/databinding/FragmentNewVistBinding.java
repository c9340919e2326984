/*
 * Connects the fragment_new_vist layout to typed fields, so callers reach its banner, Compose
 * host, container and expandable list without looking up ids themselves. Either inflate overload
 * inflates the layout and hands the root to bind. bind finds every required child, binds the
 * nested banner layout through LayoutWarningAuthorizationsBinding, and builds the instance, and
 * getRoot then returns the inflated RelativeLayout. All fields are final and set once in the
 * private constructor, so a binding holds exactly the views found at bind time.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentNewVistBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the passed view to RelativeLayout, so a root of any
   * other type fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the binding for the included banner view rather than the raw view.
   */
  @NonNull
  public final LayoutWarningAuthorizationsBinding bannerWarning;

  @NonNull
  public final ComposeView composeViewVisitNewAddress;

  @NonNull
  public final FrameLayout container;

  /**
   * Found under the framework id android.R.id.list, not an id from this app.
   */
  @NonNull
  public final ExpandableListView list;

  private FragmentNewVistBinding(@NonNull RelativeLayout rootView,
      @NonNull LayoutWarningAuthorizationsBinding bannerWarning,
      @NonNull ComposeView composeViewVisitNewAddress, @NonNull FrameLayout container,
      @NonNull ExpandableListView list) {
    this.rootView = rootView;
    this.bannerWarning = bannerWarning;
    this.composeViewVisitNewAddress = composeViewVisitNewAddress;
    this.container = container;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewVistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewVistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so parent only supplies layout params; attaching is
    // done by hand below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_new_vist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewVistBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.banner_warning;
      View bannerWarning = ViewBindings.findChildViewById(rootView, id);
      if (bannerWarning == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so a view missing inside the banner is
      // reported by that binding before this one checks its own later ids.
      LayoutWarningAuthorizationsBinding binding_bannerWarning = LayoutWarningAuthorizationsBinding.bind(bannerWarning);

      id = R.id.compose_view_visit_new_address;
      ComposeView composeViewVisitNewAddress = ViewBindings.findChildViewById(rootView, id);
      if (composeViewVisitNewAddress == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = android.R.id.list;
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new FragmentNewVistBinding((RelativeLayout) rootView, binding_bannerWarning,
          composeViewVisitNewAddress, container, list);
    }
    // id still holds the lookup that failed, so getResourceName yields its full name; for example,
    // a missing container gives a message ending in com.renvator.evv:id/container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
