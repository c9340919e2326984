/*
 * Binds the layout_app_spinner layout, whose views are inflated directly into a required parent,
 * making that parent the binding's root. It exposes a LinearLayout that groups a hint and a
 * progress bar, the progress bar itself, the spinner and the hint text view. inflate adds the
 * views to the parent and then calls bind on the parent, which resolves all four in a fixed order
 * and throws on the first one that is absent.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;
import com.renvator.evv.utils.views.NDSpinner;

import java.util.Objects;

public final class LayoutAppSpinnerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout layoutHintAndProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final NDSpinner spinner;

  @NonNull
  public final TextView textHint;

  private LayoutAppSpinnerBinding(@NonNull View rootView,
      @NonNull LinearLayout layoutHintAndProgress, @NonNull ProgressBar progressBar,
      @NonNull NDSpinner spinner, @NonNull TextView textHint) {
    this.rootView = rootView;
    this.layoutHintAndProgress = layoutHintAndProgress;
    this.progressBar = progressBar;
    this.spinner = spinner;
    this.textHint = textHint;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected at once, since the views can only be placed by inflating them into
    // it.
    Objects.requireNonNull(parent, "parent");
    // Attaching is implied by the non-null parent, so after this call the four views are children
    // of parent.
    inflater.inflate(R.layout.layout_app_spinner, parent);
    // bind receives the parent, not an inflated child, so getRoot later returns the caller's own
    // container.
    return bind(parent);
  }

  @NonNull
  public static LayoutAppSpinnerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // layout_hint_and_progress is checked first, so if all four views are absent the exception
      // names that id.
      id = R.id.layout_hint_and_progress;
      LinearLayout layoutHintAndProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutHintAndProgress == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.spinner;
      NDSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.text_hint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      // Every lookup succeeded by this point; rootView is stored uncast as a plain View.
      return new LayoutAppSpinnerBinding(rootView, layoutHintAndProgress, progressBar, spinner,
          textHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
