/*
 * Binds the fragment_new_activity layout, a RelativeLayout root holding four
 * AppCompatImageButtons, a submit button, six hint text views, two AppSpinner views and four more
 * text views. inflate creates that tree and calls bind, which looks up all seventeen children in a
 * fixed order and stops at the first one absent. Only when all are present does bind build the
 * binding through the private constructor. Fields are final, so a binding always refers to the
 * views found at bind time.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;
import com.renvator.evv.utils.AppSpinner;

public final class FragmentNewActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same view that bind was given, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton buttonSetEndDate;

  @NonNull
  public final AppCompatImageButton buttonSetEndTime;

  @NonNull
  public final AppCompatImageButton buttonSetStartDate;

  @NonNull
  public final AppCompatImageButton buttonSetStartTime;

  @NonNull
  public final Button buttonSubmit;

  /**
   * The hint IDs run 1, 2, then 6 to 9; bind looks up exactly these six and no others.
   */
  @NonNull
  public final TextView hint1;

  @NonNull
  public final TextView hint2;

  @NonNull
  public final TextView hint6;

  @NonNull
  public final TextView hint7;

  @NonNull
  public final TextView hint8;

  @NonNull
  public final TextView hint9;

  @NonNull
  public final AppSpinner spinnerActivityType;

  @NonNull
  public final AppSpinner spinnerProvider;

  @NonNull
  public final TextView textEndDate;

  @NonNull
  public final TextView textEndTime;

  @NonNull
  public final TextView textStartDate;

  @NonNull
  public final TextView textStartTime;

  /**
   * Takes the root first, then the seventeen child views in the same order bind finds them; each
   * has been checked for null before this is called.
   */
  private FragmentNewActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton buttonSetEndDate,
      @NonNull AppCompatImageButton buttonSetEndTime,
      @NonNull AppCompatImageButton buttonSetStartDate,
      @NonNull AppCompatImageButton buttonSetStartTime, @NonNull Button buttonSubmit,
      @NonNull TextView hint1, @NonNull TextView hint2, @NonNull TextView hint6,
      @NonNull TextView hint7, @NonNull TextView hint8, @NonNull TextView hint9,
      @NonNull AppSpinner spinnerActivityType, @NonNull AppSpinner spinnerProvider,
      @NonNull TextView textEndDate, @NonNull TextView textEndTime, @NonNull TextView textStartDate,
      @NonNull TextView textStartTime) {
    this.rootView = rootView;
    this.buttonSetEndDate = buttonSetEndDate;
    this.buttonSetEndTime = buttonSetEndTime;
    this.buttonSetStartDate = buttonSetStartDate;
    this.buttonSetStartTime = buttonSetStartTime;
    this.buttonSubmit = buttonSubmit;
    this.hint1 = hint1;
    this.hint2 = hint2;
    this.hint6 = hint6;
    this.hint7 = hint7;
    this.hint8 = hint8;
    this.hint9 = hint9;
    this.spinnerActivityType = spinnerActivityType;
    this.spinnerProvider = spinnerProvider;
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
  public static FragmentNewActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, so bind gets the layout's top view; if parent is given it
    // only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_new_activity, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewActivityBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // The seventeen lookups share one id variable; each sets it before searching, so a break
    // always leaves it at the view that failed.
    missingId: {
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

      id = R.id.buttonSubmit;
      Button buttonSubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubmit == null) {
        break missingId;
      }

      // Example: with all five buttons found and hint1 missing, id is R.id.hint1 at the break, the
      // twelve later lookups are skipped, and the exception names hint1 even if others are missing
      // too.
      id = R.id.hint1;
      TextView hint1 = ViewBindings.findChildViewById(rootView, id);
      if (hint1 == null) {
        break missingId;
      }

      id = R.id.hint2;
      TextView hint2 = ViewBindings.findChildViewById(rootView, id);
      if (hint2 == null) {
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

      id = R.id.spinnerActivityType;
      // findChildViewById takes its return type from this assignment, so a view of another class
      // under this ID throws ClassCastException here rather than reaching the null check.
      AppSpinner spinnerActivityType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerActivityType == null) {
        break missingId;
      }

      id = R.id.spinnerProvider;
      AppSpinner spinnerProvider = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvider == null) {
        break missingId;
      }

      // The four text views are looked up last, so they are reported missing only when every
      // earlier view exists.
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

      // Arguments follow the constructor's order; the cast is the last check, failing with
      // ClassCastException if the root is not a RelativeLayout.
      return new FragmentNewActivityBinding((RelativeLayout) rootView, buttonSetEndDate,
          buttonSetEndTime, buttonSetStartDate, buttonSetStartTime, buttonSubmit, hint1, hint2,
          hint6, hint7, hint8, hint9, spinnerActivityType, spinnerProvider, textEndDate,
          textEndTime, textStartDate, textStartTime);
    }
    // Builds the message from the resource name of id, for example the name of spinnerProvider's
    // ID if that was the first view absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
