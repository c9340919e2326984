/*
 * Binds layout_info_note. bind casts the LinearLayout root and stores it twice, as rootView and as
 * the public field demoo, without looking up any child view. inflate creates the tree first and
 * hands the root to bind.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvator.evv.R;

public final class LayoutInfoNoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView and getRoot; no separate lookup backs it.
   */
  @NonNull
  public final LinearLayout demoo;

  private LayoutInfoNoteBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout demoo) {
    this.rootView = rootView;
    this.demoo = demoo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutInfoNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutInfoNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_info_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutInfoNoteBinding bind(@NonNull View rootView) {
    // A null root throws with the message rootView. Any root that is not a LinearLayout fails at
    // the cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout demoo = (LinearLayout) rootView;

    return new LayoutInfoNoteBinding((LinearLayout) rootView, demoo);
  }
}
