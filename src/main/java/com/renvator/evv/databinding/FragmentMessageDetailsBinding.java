/*
 * Binds the fragment_message_details layout. bind treats the LinearLayout root itself as
 * rootMessageDetail and looks up three text views below it, and inflate creates the tree before
 * calling bind. The binding therefore carries the root twice, once as rootView and once as
 * rootMessageDetail.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentMessageDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, not a separate child.
   */
  @NonNull
  public final LinearLayout rootMessageDetail;

  @NonNull
  public final TextView textContent;

  @NonNull
  public final TextView textFrom;

  @NonNull
  public final TextView textSentDate;

  /**
   * Receives the root for both the first and second parameter.
   */
  private FragmentMessageDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rootMessageDetail, @NonNull TextView textContent,
      @NonNull TextView textFrom, @NonNull TextView textSentDate) {
    this.rootView = rootView;
    this.rootMessageDetail = rootMessageDetail;
    this.textContent = textContent;
    this.textFrom = textFrom;
    this.textSentDate = textSentDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_message_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageDetailsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      // Taken from the root by cast rather than by ID lookup, so it cannot cause the break; a root
      // that is not a LinearLayout throws ClassCastException here, before any lookup runs.
      LinearLayout rootMessageDetail = (LinearLayout) rootView;

      // id is first set here, because the cast above has no break path that would need it.
      id = R.id.textContent;
      TextView textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      id = R.id.textFrom;
      TextView textFrom = ViewBindings.findChildViewById(rootView, id);
      if (textFrom == null) {
        break missingId;
      }

      id = R.id.textSentDate;
      TextView textSentDate = ViewBindings.findChildViewById(rootView, id);
      if (textSentDate == null) {
        break missingId;
      }

      return new FragmentMessageDetailsBinding((LinearLayout) rootView, rootMessageDetail,
          textContent, textFrom, textSentDate);
    }
    // id holds the ID of textContent, textFrom or textSentDate, whichever was the first to be
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
