/*
 * Gives typed access to three children of the fragment_document_viewer layout beneath its
 * FrameLayout root. inflate creates the view tree, optionally adds it to a parent, and passes it
 * to bind. bind looks up childContainer, layout_cannot_be_previewed and progress_bar in that
 * order. It builds the holder only when all three exist, and otherwise throws with the first
 * missing id.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentDocumentViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout childContainer;

  @NonNull
  public final LinearLayout layoutCannotBePreviewed;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentDocumentViewerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout childContainer, @NonNull LinearLayout layoutCannotBePreviewed,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.childContainer = childContainer;
    this.layoutCannotBePreviewed = layoutCannotBePreviewed;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDocumentViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDocumentViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced false so that the inflated FrameLayout, not the parent, reaches bind;
    // attaching is done manually when the flag is set, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_document_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDocumentViewerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Each id is stored before its lookup, so after a break the error reports this exact view;
      // if childContainer and progress_bar were both missing, only childContainer would be named.
      id = R.id.childContainer;
      FrameLayout childContainer = ViewBindings.findChildViewById(rootView, id);
      if (childContainer == null) {
        break missingId;
      }

      id = R.id.layout_cannot_be_previewed;
      LinearLayout layoutCannotBePreviewed = ViewBindings.findChildViewById(rootView, id);
      if (layoutCannotBePreviewed == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root cast requires the layout's top view to be a FrameLayout; otherwise a
      // ClassCastException is thrown instead of the missing-view error.
      return new FragmentDocumentViewerBinding((FrameLayout) rootView, childContainer,
          layoutCannotBePreviewed, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
