/*
 * Binds the fragment_patient_note layout, rooted at a RelativeLayout, to twelve typed fields:
 * buttons, a checkbox, an included empty-text layout, two LinearLayout sections, a RecyclerView, a
 * message EditText and three TextViews. Either inflate overload ends in bind, which walks the
 * twelve ids in declaration order, wraps the included empty_text view through EmptyTextBinding,
 * and calls the private constructor only after all are found. The first missing child halts the
 * walk and throws NullPointerException naming that id, so later views are not checked. Instances
 * share no state, and each bind call yields a fresh binding over the given root.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

public final class FragmentPatientNoteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final ImageButton buttonDismissInstruction;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final CheckBox checkBoxAlertAdmin;

  /**
   * Holds the binding for the included empty_text layout, not the raw included view.
   */
  @NonNull
  public final EmptyTextBinding emptyText;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final LinearLayout layoutInstruction;

  /**
   * A RecyclerView found under the framework id android.R.id.list.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView noteLabel;

  /**
   * An editable field, unlike the TextView fields around it.
   */
  @NonNull
  public final EditText textMessage;

  @NonNull
  public final TextView textRecipientName;

  @NonNull
  public final TextView textRemainingCharacters;

  private FragmentPatientNoteBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buttonCancel, @NonNull ImageButton buttonDismissInstruction,
      @NonNull Button buttonSend, @NonNull CheckBox checkBoxAlertAdmin,
      @NonNull EmptyTextBinding emptyText, @NonNull LinearLayout layoutBottom,
      @NonNull LinearLayout layoutInstruction, @NonNull RecyclerView list,
      @NonNull TextView noteLabel, @NonNull EditText textMessage,
      @NonNull TextView textRecipientName, @NonNull TextView textRemainingCharacters) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDismissInstruction = buttonDismissInstruction;
    this.buttonSend = buttonSend;
    this.checkBoxAlertAdmin = checkBoxAlertAdmin;
    this.emptyText = emptyText;
    this.layoutBottom = layoutBottom;
    this.layoutInstruction = layoutInstruction;
    this.list = list;
    this.noteLabel = noteLabel;
    this.textMessage = textMessage;
    this.textRecipientName = textRecipientName;
    this.textRemainingCharacters = textRemainingCharacters;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPatientNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPatientNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, so parent only supplies layout params; when attachToParent is
    // true it is added below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_patient_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPatientNoteBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups follow field order; with both checkBoxAlertAdmin and noteLabel absent, only
    // checkBoxAlertAdmin is reported.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonDismissInstruction;
      ImageButton buttonDismissInstruction = ViewBindings.findChildViewById(rootView, id);
      if (buttonDismissInstruction == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      Button buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.checkBoxAlertAdmin;
      CheckBox checkBoxAlertAdmin = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxAlertAdmin == null) {
        break missingId;
      }

      id = R.id.empty_text;
      View emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }
      // Runs before layoutBottom and the later lookups, so an error inside the included layout is
      // reported by EmptyTextBinding ahead of any missing view that follows in this layout.
      EmptyTextBinding binding_emptyText = EmptyTextBinding.bind(emptyText);

      id = R.id.layoutBottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.layoutInstruction;
      LinearLayout layoutInstruction = ViewBindings.findChildViewById(rootView, id);
      if (layoutInstruction == null) {
        break missingId;
      }

      // Uses the framework list id rather than an R.id from this app, so the layout must declare
      // this view as @android:id/list.
      id = android.R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.note_label;
      TextView noteLabel = ViewBindings.findChildViewById(rootView, id);
      if (noteLabel == null) {
        break missingId;
      }

      id = R.id.textMessage;
      EditText textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.text_recipient_name;
      TextView textRecipientName = ViewBindings.findChildViewById(rootView, id);
      if (textRecipientName == null) {
        break missingId;
      }

      id = R.id.textRemainingCharacters;
      TextView textRemainingCharacters = ViewBindings.findChildViewById(rootView, id);
      if (textRemainingCharacters == null) {
        break missingId;
      }

      // Casting to RelativeLayout throws ClassCastException if the given root is another view
      // type.
      return new FragmentPatientNoteBinding((RelativeLayout) rootView, buttonCancel,
          buttonDismissInstruction, buttonSend, checkBoxAlertAdmin, binding_emptyText, layoutBottom,
          layoutInstruction, list, noteLabel, textMessage, textRecipientName,
          textRemainingCharacters);
    }
    // For example, if note_label is absent, id is R.id.note_label at the break and the message
    // ends with com.renvator.evv:id/note_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
