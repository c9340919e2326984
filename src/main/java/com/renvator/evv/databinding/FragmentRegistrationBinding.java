/*
 * Binds the registration form layout. inflate expands R.layout.fragment_registration and passes
 * the root to bind, which resolves fourteen child views by id and stores them in final fields next
 * to the ScrollView root. Callers work the form through these fields: the name, email, phone,
 * username, PIN and treating-party text inputs, the caregiver spinner, the calendar button, the
 * date labels and the submit button. A binding exists only if every view was found; otherwise bind
 * throws before any object is built.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.renvator.evv.R;

public final class FragmentRegistrationBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to ScrollView, so a layout with
   * another root type makes bind throw ClassCastException once the child lookups have passed.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A TextInputLayout found under the id inputLayoutIvrPin. It is kept apart from
   * registrationIvrpinInput, which is looked up under its own id.
   */
  @NonNull
  public final TextInputLayout inputLayoutIvrPin;

  @NonNull
  public final ImageButton registrationCalendarIcon;

  @NonNull
  public final Spinner registrationCaregiver;

  @NonNull
  public final EditText registrationEmailInput;

  @NonNull
  public final EditText registrationFirstnameInput;

  @NonNull
  public final EditText registrationIvrpinInput;

  @NonNull
  public final EditText registrationLastnameInput;

  @NonNull
  public final EditText registrationMedicaidtreatingpartyidInput;

  @NonNull
  public final EditText registrationPhonenumberInput;

  @NonNull
  public final Button registrationSubmitButton;

  @NonNull
  public final EditText registrationUsernameInput;

  @NonNull
  public final TextView textCaregiverType;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textDateOfBirth;

  /**
   * Only bind calls this private constructor, and only after every lookup has returned a view. So
   * each field is non-null once the object exists.
   */
  private FragmentRegistrationBinding(@NonNull ScrollView rootView,
      @NonNull TextInputLayout inputLayoutIvrPin, @NonNull ImageButton registrationCalendarIcon,
      @NonNull Spinner registrationCaregiver, @NonNull EditText registrationEmailInput,
      @NonNull EditText registrationFirstnameInput, @NonNull EditText registrationIvrpinInput,
      @NonNull EditText registrationLastnameInput,
      @NonNull EditText registrationMedicaidtreatingpartyidInput,
      @NonNull EditText registrationPhonenumberInput, @NonNull Button registrationSubmitButton,
      @NonNull EditText registrationUsernameInput, @NonNull TextView textCaregiverType,
      @NonNull TextView textDate, @NonNull TextView textDateOfBirth) {
    this.rootView = rootView;
    this.inputLayoutIvrPin = inputLayoutIvrPin;
    this.registrationCalendarIcon = registrationCalendarIcon;
    this.registrationCaregiver = registrationCaregiver;
    this.registrationEmailInput = registrationEmailInput;
    this.registrationFirstnameInput = registrationFirstnameInput;
    this.registrationIvrpinInput = registrationIvrpinInput;
    this.registrationLastnameInput = registrationLastnameInput;
    this.registrationMedicaidtreatingpartyidInput = registrationMedicaidtreatingpartyidInput;
    this.registrationPhonenumberInput = registrationPhonenumberInput;
    this.registrationSubmitButton = registrationSubmitButton;
    this.registrationUsernameInput = registrationUsernameInput;
    this.textCaregiverType = textCaregiverType;
    this.textDate = textDate;
    this.textDateOfBirth = textDateOfBirth;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can create layout params for the root; the attach
    // flag is forced to false here.
    View root = inflater.inflate(R.layout.fragment_registration, parent, false);
    // Attaching here, instead of through the inflater, matters because the inflater would return
    // the parent when asked to attach. Doing it this way keeps root as the ScrollView itself, so
    // bind receives the right view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationBinding bind(@NonNull View rootView) {
    int id;
    // Any lookup that returns null sets id and breaks out of this block to reach the throw below.
    // When all lookups succeed, the return inside the block skips the throw.
    missingId: {
      // Lookups run in the order the fields are declared. The first one that returns null records
      // its id and leaves the block. Later views are not searched, so only one missing id is
      // reported even if several are absent.
      TextInputLayout inputLayoutIvrPin = ViewBindings.findChildViewById(rootView, R.id.inputLayoutIvrPin);
      if (inputLayoutIvrPin == null) {
        id = R.id.inputLayoutIvrPin;
        break missingId;
      }
      ImageButton registrationCalendarIcon = ViewBindings.findChildViewById(rootView, R.id.registration_calendar_icon);
      if (registrationCalendarIcon == null) {
        id = R.id.registration_calendar_icon;
        break missingId;
      }
      Spinner registrationCaregiver = ViewBindings.findChildViewById(rootView, R.id.registration_caregiver);
      if (registrationCaregiver == null) {
        id = R.id.registration_caregiver;
        break missingId;
      }
      EditText registrationEmailInput = ViewBindings.findChildViewById(rootView, R.id.registration_email_input);
      if (registrationEmailInput == null) {
        id = R.id.registration_email_input;
        break missingId;
      }
      EditText registrationFirstnameInput = ViewBindings.findChildViewById(rootView, R.id.registration_firstname_input);
      if (registrationFirstnameInput == null) {
        id = R.id.registration_firstname_input;
        break missingId;
      }
      EditText registrationIvrpinInput = ViewBindings.findChildViewById(rootView, R.id.registration_ivrpin_input);
      if (registrationIvrpinInput == null) {
        id = R.id.registration_ivrpin_input;
        break missingId;
      }
      EditText registrationLastnameInput = ViewBindings.findChildViewById(rootView, R.id.registration_lastname_input);
      if (registrationLastnameInput == null) {
        id = R.id.registration_lastname_input;
        break missingId;
      }
      // The id must match the layout entry exactly, including its all-lowercase compound name. A
      // differently spelled id is reported as missing rather than bound.
      EditText registrationMedicaidtreatingpartyidInput = ViewBindings.findChildViewById(rootView, R.id.registration_medicaidtreatingpartyid_input);
      if (registrationMedicaidtreatingpartyidInput == null) {
        id = R.id.registration_medicaidtreatingpartyid_input;
        break missingId;
      }
      EditText registrationPhonenumberInput = ViewBindings.findChildViewById(rootView, R.id.registration_phonenumber_input);
      if (registrationPhonenumberInput == null) {
        id = R.id.registration_phonenumber_input;
        break missingId;
      }
      Button registrationSubmitButton = ViewBindings.findChildViewById(rootView, R.id.registration_submit_button);
      if (registrationSubmitButton == null) {
        id = R.id.registration_submit_button;
        break missingId;
      }
      EditText registrationUsernameInput = ViewBindings.findChildViewById(rootView, R.id.registration_username_input);
      if (registrationUsernameInput == null) {
        id = R.id.registration_username_input;
        break missingId;
      }
      TextView textCaregiverType = ViewBindings.findChildViewById(rootView, R.id.textCaregiverType);
      if (textCaregiverType == null) {
        id = R.id.textCaregiverType;
        break missingId;
      }
      TextView textDate = ViewBindings.findChildViewById(rootView, R.id.textDate);
      if (textDate == null) {
        id = R.id.textDate;
        break missingId;
      }
      TextView textDateOfBirth = ViewBindings.findChildViewById(rootView, R.id.textDateOfBirth);
      if (textDateOfBirth == null) {
        id = R.id.textDateOfBirth;
        break missingId;
      }
      // Reached only when all fourteen lookups succeed. The cast of the root to ScrollView happens
      // here, after the child checks.
      return new FragmentRegistrationBinding((ScrollView) rootView, inputLayoutIvrPin,
          registrationCalendarIcon, registrationCaregiver, registrationEmailInput,
          registrationFirstnameInput, registrationIvrpinInput, registrationLastnameInput,
          registrationMedicaidtreatingpartyidInput, registrationPhonenumberInput,
          registrationSubmitButton, registrationUsernameInput, textCaregiverType, textDate,
          textDateOfBirth);
    }
    // getResourceName turns the numeric id back into a readable package:type/entry name. For
    // example, a missing date label gives a message ending in com.renvator.evv:id/textDate, so the
    // crash points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
