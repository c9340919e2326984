/*
 * Gives typed access to four views inside the fragment_visits layout, under a RelativeLayout root.
 * The inflate methods create the root, optionally attach it to a parent, and pass it to bind. bind
 * looks up each child by ID in a fixed order and stops at the first missing one. It then throws a
 * NullPointerException carrying that view's resource name, so a binding is returned only when all
 * four views exist.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvator.evv.R;

/**
 * View binding class for fragment_visits.xml
 */
public final class FragmentVisitsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. bind casts the root to RelativeLayout, so any other root
   * type throws ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ComposeView composeViewVisitCalendar;

  @NonNull
  public final Spinner spinnerPeriod;

  @NonNull
  public final FrameLayout topLayout;

  @NonNull
  public final TextView visitsScheduleperiod;

  private FragmentVisitsBinding(@NonNull RelativeLayout rootView,
      @NonNull ComposeView composeViewVisitCalendar, @NonNull Spinner spinnerPeriod,
      @NonNull FrameLayout topLayout, @NonNull TextView visitsScheduleperiod) {
    this.rootView = rootView;
    this.composeViewVisitCalendar = composeViewVisitCalendar;
    this.spinnerPeriod = spinnerPeriod;
    this.topLayout = topLayout;
    this.visitsScheduleperiod = visitsScheduleperiod;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVisitsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVisitsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the explicit addView is the only attach step. That call needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_visits, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVisitsBinding bind(@NonNull View rootView) {
    int id;
    // Checks run as calendar, spinnerPeriod, top_layout, then visits_scheduleperiod. If both the
    // spinner and top_layout are absent, the message names spinnerPeriod, because that break
    // happens first.
    missingId: {
      id = R.id.compose_view_visit_calendar;
      ComposeView composeViewVisitCalendar = ViewBindings.findChildViewById(rootView, id);
      if (composeViewVisitCalendar == null) {
        break missingId;
      }

      id = R.id.spinnerPeriod;
      Spinner spinnerPeriod = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPeriod == null) {
        break missingId;
      }

      id = R.id.top_layout;
      FrameLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.visits_scheduleperiod;
      TextView visitsScheduleperiod = ViewBindings.findChildViewById(rootView, id);
      if (visitsScheduleperiod == null) {
        break missingId;
      }

      return new FragmentVisitsBinding((RelativeLayout) rootView, composeViewVisitCalendar,
          spinnerPeriod, topLayout, visitsScheduleperiod);
    }
    // Here id still holds the failed lookup's ID, which is turned into a readable resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
