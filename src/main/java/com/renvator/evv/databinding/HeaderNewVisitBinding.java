/*
 * Gives typed access to the views of the header_new_visit layout under a RelativeLayout root. That
 * covers buttons, image buttons, ten hint TextViews, radio options, AppSpinner fields and date and
 * time texts. The empty_text element is held as a nested EmptyTextBinding rather than a plain
 * View. Callers inflate through either inflate method or call bind on an existing root. bind
 * resolves every view by ID in one fixed sequence, builds the nested binding on the way, and
 * passes everything to a private constructor that only assigns final fields. A single missing ID
 * stops the sequence and throws a NullPointerException naming that ID.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.renvator.evv.R;
import com.renvator.evv.fragments.newvisit.RecipientsContainer;
import com.renvator.evv.utils.AppSpinner;

/**
 * View binding class for header_new_visit.xml
 */
public final class HeaderNewVisitBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot. bind casts it to RelativeLayout, so a layout rooted
   * in another view type throws ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnAddRecipient;

  @NonNull
  public final AppCompatImageButton buttonSetEndDate;

  @NonNull
  public final AppCompatImageButton buttonSetEndTime;

  @NonNull
  public final AppCompatImageButton buttonSetStartDate;

  @NonNull
  public final AppCompatImageButton buttonSetStartTime;

  /**
   * A binding object rather than a View. Its views are reached through the nested binding's own
   * fields, built by EmptyTextBinding.bind from the view with ID empty_text.
   */
  @NonNull
  public final EmptyTextBinding emptyText;

  @NonNull
  public final TextView hint1;

  @NonNull
  public final TextView hint10;

  @NonNull
  public final TextView hint2;

  @NonNull
  public final TextView hint3;

  @NonNull
  public final TextView hint4;

  @NonNull
  public final TextView hint5;

  @NonNull
  public final TextView hint6;

  @NonNull
  public final TextView hint7;

  @NonNull
  public final TextView hint8;

  @NonNull
  public final TextView hint9;

  @NonNull
  public final TextView labelServiceName;

  /**
   * Typed as the project's RecipientsContainer class. The element with ID llRecipientPhysician
   * must be that class or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final RecipientsContainer llRecipientPhysician;

  @NonNull
  public final MaterialRadioButton optionNo;

  @NonNull
  public final MaterialRadioButton optionYes;

  @NonNull
  public final ProgressBar progressLoadingServices;

  @NonNull
  public final RadioGroup rescheduleRadioGroup;

  /**
   * The four AppSpinner fields share one custom type. Each matching layout element must be an
   * AppSpinner for the typed assignments in bind to succeed.
   */
  @NonNull
  public final AppSpinner spinnerEndAddress;

  @NonNull
  public final AppSpinner spinnerPayer;

  @NonNull
  public final AppSpinner spinnerProvider;

  @NonNull
  public final AppSpinner spinnerStartAddress;

  @NonNull
  public final TextView textEndDate;

  @NonNull
  public final TextView textEndTime;

  @NonNull
  public final TextView textStartDate;

  @NonNull
  public final TextView textStartTime;

  /**
   * Takes one argument per field in declaration order, which sorts hint10 between hint1 and hint2.
   * Callers passing arguments positionally must follow that sequence, because adjacent parameters
   * share types and a swap would still compile.
   */
  private HeaderNewVisitBinding(@NonNull RelativeLayout rootView, @NonNull Button btnAddRecipient,
      @NonNull AppCompatImageButton buttonSetEndDate,
      @NonNull AppCompatImageButton buttonSetEndTime,
      @NonNull AppCompatImageButton buttonSetStartDate,
      @NonNull AppCompatImageButton buttonSetStartTime, @NonNull EmptyTextBinding emptyText,
      @NonNull TextView hint1, @NonNull TextView hint10, @NonNull TextView hint2,
      @NonNull TextView hint3, @NonNull TextView hint4, @NonNull TextView hint5,
      @NonNull TextView hint6, @NonNull TextView hint7, @NonNull TextView hint8,
      @NonNull TextView hint9, @NonNull TextView labelServiceName,
      @NonNull RecipientsContainer llRecipientPhysician, @NonNull MaterialRadioButton optionNo,
      @NonNull MaterialRadioButton optionYes, @NonNull ProgressBar progressLoadingServices,
      @NonNull RadioGroup rescheduleRadioGroup, @NonNull AppSpinner spinnerEndAddress,
      @NonNull AppSpinner spinnerPayer, @NonNull AppSpinner spinnerProvider,
      @NonNull AppSpinner spinnerStartAddress, @NonNull TextView textEndDate,
      @NonNull TextView textEndTime, @NonNull TextView textStartDate,
      @NonNull TextView textStartTime) {
    // Plain assignments with no checks. Non-null values are guaranteed only because bind, the sole
    // caller, verifies every view first.
    this.rootView = rootView;
    this.btnAddRecipient = btnAddRecipient;
    this.buttonSetEndDate = buttonSetEndDate;
    this.buttonSetEndTime = buttonSetEndTime;
    this.buttonSetStartDate = buttonSetStartDate;
    this.buttonSetStartTime = buttonSetStartTime;
    this.emptyText = emptyText;
    this.hint1 = hint1;
    this.hint10 = hint10;
    this.hint2 = hint2;
    this.hint3 = hint3;
    this.hint4 = hint4;
    this.hint5 = hint5;
    this.hint6 = hint6;
    this.hint7 = hint7;
    this.hint8 = hint8;
    this.hint9 = hint9;
    this.labelServiceName = labelServiceName;
    this.llRecipientPhysician = llRecipientPhysician;
    this.optionNo = optionNo;
    this.optionYes = optionYes;
    this.progressLoadingServices = progressLoadingServices;
    this.rescheduleRadioGroup = rescheduleRadioGroup;
    this.spinnerEndAddress = spinnerEndAddress;
    this.spinnerPayer = spinnerPayer;
    this.spinnerProvider = spinnerProvider;
    this.spinnerStartAddress = spinnerStartAddress;
    this.textEndDate = textEndDate;
    this.textEndTime = textEndTime;
    this.textStartDate = textStartDate;
    this.textStartTime = textStartTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderNewVisitBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attach, suited to callers that add the root to a
    // container themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderNewVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while passing false lets the inflater derive layout params for the root
    // without attaching it. The addView below attaches it only on request, and requires parent to
    // be non-null then.
    View root = inflater.inflate(R.layout.header_new_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderNewVisitBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: each lookup writes its ID to id first, so a break leaves id naming the first
    // missing view, in the order the lookups appear here.
    missingId: {
      id = R.id.btnAddRecipient;
      Button btnAddRecipient = ViewBindings.findChildViewById(rootView, id);
      if (btnAddRecipient == null) {
        break missingId;
      }

      id = R.id.buttonSetEndDate;
      AppCompatImageButton buttonSetEndDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetEndDate == null) {
        break missingId;
      }

      id = R.id.buttonSetEndTime;
      AppCompatImageButton buttonSetEndTime = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetEndTime == null) {
        break missingId;
      }

      id = R.id.buttonSetStartDate;
      AppCompatImageButton buttonSetStartDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetStartDate == null) {
        break missingId;
      }

      id = R.id.buttonSetStartTime;
      AppCompatImageButton buttonSetStartTime = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetStartTime == null) {
        break missingId;
      }

      id = R.id.empty_text;
      // Found as a plain View because only its presence is checked here. The typed access comes
      // from the nested binding built next.
      View emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }
      // Delegates to EmptyTextBinding.bind, which binds this view's own children. Any failure it
      // raises ends this bind before the later lookups run.
      EmptyTextBinding binding_emptyText = EmptyTextBinding.bind(emptyText);

      // The hints are checked in the order hint1, hint10, hint2 through hint9. If hint10 and hint2
      // are both absent, the message names hint10, because its break comes first.
      id = R.id.hint1;
      TextView hint1 = ViewBindings.findChildViewById(rootView, id);
      if (hint1 == null) {
        break missingId;
      }

      id = R.id.hint10;
      TextView hint10 = ViewBindings.findChildViewById(rootView, id);
      if (hint10 == null) {
        break missingId;
      }

      id = R.id.hint2;
      TextView hint2 = ViewBindings.findChildViewById(rootView, id);
      if (hint2 == null) {
        break missingId;
      }

      id = R.id.hint3;
      TextView hint3 = ViewBindings.findChildViewById(rootView, id);
      if (hint3 == null) {
        break missingId;
      }

      id = R.id.hint4;
      TextView hint4 = ViewBindings.findChildViewById(rootView, id);
      if (hint4 == null) {
        break missingId;
      }

      id = R.id.hint5;
      TextView hint5 = ViewBindings.findChildViewById(rootView, id);
      if (hint5 == null) {
        break missingId;
      }

      id = R.id.hint6;
      TextView hint6 = ViewBindings.findChildViewById(rootView, id);
      if (hint6 == null) {
        break missingId;
      }

      id = R.id.hint7;
      TextView hint7 = ViewBindings.findChildViewById(rootView, id);
      if (hint7 == null) {
        break missingId;
      }

      id = R.id.hint8;
      TextView hint8 = ViewBindings.findChildViewById(rootView, id);
      if (hint8 == null) {
        break missingId;
      }

      id = R.id.hint9;
      TextView hint9 = ViewBindings.findChildViewById(rootView, id);
      if (hint9 == null) {
        break missingId;
      }

      id = R.id.labelServiceName;
      TextView labelServiceName = ViewBindings.findChildViewById(rootView, id);
      if (labelServiceName == null) {
        break missingId;
      }

      id = R.id.llRecipientPhysician;
      RecipientsContainer llRecipientPhysician = ViewBindings.findChildViewById(rootView, id);
      if (llRecipientPhysician == null) {
        break missingId;
      }

      // The two radio options and the group are separate lookups. Each must exist by its own ID,
      // even though the options are likely placed inside the group.
      id = R.id.option_no;
      MaterialRadioButton optionNo = ViewBindings.findChildViewById(rootView, id);
      if (optionNo == null) {
        break missingId;
      }

      id = R.id.option_yes;
      MaterialRadioButton optionYes = ViewBindings.findChildViewById(rootView, id);
      if (optionYes == null) {
        break missingId;
      }

      id = R.id.progress_loading_services;
      ProgressBar progressLoadingServices = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadingServices == null) {
        break missingId;
      }

      id = R.id.reschedule_radio_group;
      RadioGroup rescheduleRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (rescheduleRadioGroup == null) {
        break missingId;
      }

      id = R.id.spinnerEndAddress;
      AppSpinner spinnerEndAddress = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEndAddress == null) {
        break missingId;
      }

      id = R.id.spinnerPayer;
      AppSpinner spinnerPayer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPayer == null) {
        break missingId;
      }

      id = R.id.spinnerProvider;
      AppSpinner spinnerProvider = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvider == null) {
        break missingId;
      }

      id = R.id.spinnerStartAddress;
      AppSpinner spinnerStartAddress = ViewBindings.findChildViewById(rootView, id);
      if (spinnerStartAddress == null) {
        break missingId;
      }

      id = R.id.textEndDate;
      TextView textEndDate = ViewBindings.findChildViewById(rootView, id);
      if (textEndDate == null) {
        break missingId;
      }

      id = R.id.textEndTime;
      TextView textEndTime = ViewBindings.findChildViewById(rootView, id);
      if (textEndTime == null) {
        break missingId;
      }

      id = R.id.textStartDate;
      TextView textStartDate = ViewBindings.findChildViewById(rootView, id);
      if (textStartDate == null) {
        break missingId;
      }

      id = R.id.textStartTime;
      TextView textStartTime = ViewBindings.findChildViewById(rootView, id);
      if (textStartTime == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The arguments follow the constructor's parameter
      // order, including hint10 placed after hint1.
      return new HeaderNewVisitBinding((RelativeLayout) rootView, btnAddRecipient, buttonSetEndDate,
          buttonSetEndTime, buttonSetStartDate, buttonSetStartTime, binding_emptyText, hint1, hint10,
          hint2, hint3, hint4, hint5, hint6, hint7, hint8, hint9, labelServiceName,
          llRecipientPhysician, optionNo, optionYes, progressLoadingServices, rescheduleRadioGroup,
          spinnerEndAddress, spinnerPayer, spinnerProvider, spinnerStartAddress, textEndDate,
          textEndTime, textStartDate, textStartTime);
    }
    // Resolves the ID left by the failed step to its full resource name, such as
    // package:id/spinnerPayer, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown rather than a checked exception, so callers get no
    // compile-time prompt to handle a layout missing one of these IDs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
