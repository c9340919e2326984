/*
 * Binds the layout_documents resource. inflate builds the view tree and passes its root to bind,
 * which casts the root to a LinearLayout, looks up the FrameLayout with id documentFragment, and
 * keeps both in final fields for callers to read.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class LayoutDocumentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout documentFragment;

  private LayoutDocumentsBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout documentFragment) {
    this.rootView = rootView;
    this.documentFragment = documentFragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDocumentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated against parent with attachment off, so the parent's layout params apply
   * to the root. The root is then attached by hand, so parent must be non-null whenever
   * attachToParent is true.
   */
  @NonNull
  public static LayoutDocumentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_documents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDocumentsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup so that, on a miss, the code after the block can name the
      // view that was absent.
      id = R.id.documentFragment;
      FrameLayout documentFragment = ViewBindings.findChildViewById(rootView, id);
      if (documentFragment == null) {
        break missingId;
      }

      return new LayoutDocumentsBinding((LinearLayout) rootView, documentFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
