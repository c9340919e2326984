/*
 * Binds layout_information_dialog: a FrameLayout root with a dismiss ImageButton, a LinearLayout
 * named layoutInstruction and a TextView named messageContent. inflate builds the tree and passes
 * it to bind. bind finds all three children by id in field order and throws if any is missing;
 * only then is the binding built.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class LayoutInformationDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton buttonDismissInstruction;

  @NonNull
  public final LinearLayout layoutInstruction;

  @NonNull
  public final TextView messageContent;

  private LayoutInformationDialogBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton buttonDismissInstruction, @NonNull LinearLayout layoutInstruction,
      @NonNull TextView messageContent) {
    this.rootView = rootView;
    this.buttonDismissInstruction = buttonDismissInstruction;
    this.layoutInstruction = layoutInstruction;
    this.messageContent = messageContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutInformationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated against parent so its layout params fit, but it is added only if
   * attachToParent is true, which then needs parent to be non-null.
   */
  @NonNull
  public static LayoutInformationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_information_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutInformationDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Leaving this block by break skips the constructor, so a binding exists only when every
    // lookup succeeded.
    missingId: {
      id = R.id.buttonDismissInstruction;
      ImageButton buttonDismissInstruction = ViewBindings.findChildViewById(rootView, id);
      if (buttonDismissInstruction == null) {
        break missingId;
      }

      id = R.id.layoutInstruction;
      LinearLayout layoutInstruction = ViewBindings.findChildViewById(rootView, id);
      if (layoutInstruction == null) {
        break missingId;
      }

      // The resource id is message_content, so a missing view is reported under that name rather
      // than messageContent.
      id = R.id.message_content;
      TextView messageContent = ViewBindings.findChildViewById(rootView, id);
      if (messageContent == null) {
        break missingId;
      }

      return new LayoutInformationDialogBinding((FrameLayout) rootView, buttonDismissInstruction,
          layoutInstruction, messageContent);
    }
    // id still holds whichever lookup failed. For example, if the button was found but
    // layoutInstruction was not, id is layoutInstruction's, so the message names the first missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
