/*
 * Binds the fragment_pdf_viewer layout, rooted at a FrameLayout, to next and previous
 * ImageButtons, a PhotoView and a page-number TextView. Either inflate overload feeds the inflated
 * root to bind. bind finds the four children in order and throws NullPointerException naming the
 * first one missing, and builds the binding only when all four exist.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.renvator.evv.R;

public final class FragmentPdfViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton buttonNext;

  @NonNull
  public final ImageButton buttonPrevious;

  /**
   * A PhotoView from the com.github.chrisbanes.photoview library rather than a framework view.
   */
  @NonNull
  public final PhotoView imageViewPdf;

  @NonNull
  public final TextView textPageNumberInfo;

  private FragmentPdfViewerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton buttonNext, @NonNull ImageButton buttonPrevious,
      @NonNull PhotoView imageViewPdf, @NonNull TextView textPageNumberInfo) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonPrevious = buttonPrevious;
    this.imageViewPdf = imageViewPdf;
    this.textPageNumberInfo = textPageNumberInfo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPdfViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPdfViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so parent gives only layout params; attachToParent true needs a non-null
    // parent for addView.
    View root = inflater.inflate(R.layout.fragment_pdf_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPdfViewerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.button_next;
      ImageButton buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_previous;
      ImageButton buttonPrevious = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrevious == null) {
        break missingId;
      }

      // The generic lookup returns the view typed to this variable, so a view with this id that is
      // not a PhotoView fails with ClassCastException on assignment.
      id = R.id.image_view_pdf;
      PhotoView imageViewPdf = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPdf == null) {
        break missingId;
      }

      id = R.id.text_page_number_info;
      TextView textPageNumberInfo = ViewBindings.findChildViewById(rootView, id);
      if (textPageNumberInfo == null) {
        break missingId;
      }

      return new FragmentPdfViewerBinding((FrameLayout) rootView, buttonNext, buttonPrevious,
          imageViewPdf, textPageNumberInfo);
    }
    // For example, a layout without button_previous leaves id at R.id.button_previous, and the
    // message ends with com.renvator.evv:id/button_previous.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
