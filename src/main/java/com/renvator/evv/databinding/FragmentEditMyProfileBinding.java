/*
 * Wraps the edit-profile layout, R.layout.fragment_edit_my_profile, in a holder whose public final
 * fields give typed, non-null references to 47 of its views, with the layout's RelativeLayout root
 * kept privately and returned by getRoot. Callers either use inflate, which inflates the layout,
 * optionally adds it to a parent and then hands the root to bind, or call bind directly on a root
 * they inflated themselves. bind looks up every required id in a fixed order. It either constructs
 * the holder with all views found or throws an exception naming the first id it could not find.
 * After construction the holder only stores references and sets nothing on the views.
 */
package com.renvator.evv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvator.evv.R;

/**
 * Every field is assigned once in the private constructor, and only bind calls that constructor,
 * so an instance exists only when every listed id was found under its root.
 */
public final class FragmentEditMyProfileBinding implements ViewBinding {
  /**
   * Kept as RelativeLayout because bind casts the root to that type, so a layout whose top view is
   * another class fails in bind with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Looked up first in bind, so if the root holds none of the expected views the error names
   * buttonSave.
   */
  @NonNull
  public final Button buttonSave;

  /**
   * Typed AppCompatImageButton rather than Button, so the view found under
   * R.id.buttonSetDateOfBirth must be that class or a subclass, or the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final AppCompatImageButton buttonSetDateOfBirth;

  /**
   * Found under R.id.hint_addressline1; all 13 hint fields pair with underscore-style hint_ ids,
   * while the remaining fields use ids spelled exactly like the field names.
   */
  @NonNull
  public final TextView hintAddressline1;

  @NonNull
  public final TextView hintAddressline2;

  @NonNull
  public final TextView hintCity;

  @NonNull
  public final TextView hintDob;

  @NonNull
  public final TextView hintEmail;

  @NonNull
  public final TextView hintFirstname;

  @NonNull
  public final TextView hintIvrpin;

  @NonNull
  public final TextView hintLastname;

  @NonNull
  public final TextView hintMedicaidid;

  @NonNull
  public final TextView hintPhonenumber;

  @NonNull
  public final TextView hintSsn;

  @NonNull
  public final TextView hintUsername;

  @NonNull
  public final TextView hintZip;

  @NonNull
  public final ImageView imageAvatar;

  @NonNull
  public final ImageView imageAvatarPicker;

  /**
   * One of 12 TextInputLayout fields, each found by its own id in bind, so TextInputLayout calls
   * such as setError go through these references rather than through the edit fields.
   */
  @NonNull
  public final TextInputLayout inputLayoutAddressLine1;

  @NonNull
  public final TextInputLayout inputLayoutAddressLine2;

  @NonNull
  public final TextInputLayout inputLayoutCity;

  @NonNull
  public final TextInputLayout inputLayoutEmail;

  @NonNull
  public final TextInputLayout inputLayoutFirstName;

  @NonNull
  public final TextInputLayout inputLayoutIvrPin;

  @NonNull
  public final TextInputLayout inputLayoutLastName;

  @NonNull
  public final TextInputLayout inputLayoutMedicaidId;

  @NonNull
  public final TextInputLayout inputLayoutPhone;

  @NonNull
  public final TextInputLayout inputLayoutSSN;

  @NonNull
  public final TextInputLayout inputLayoutUserName;

  @NonNull
  public final TextInputLayout inputLayoutZip;

  /**
   * ivrPin and medicaidId are edit fields whose ids carry no text prefix, so the layout must use
   * R.id.ivrPin and R.id.medicaidId for bind to find them.
   */
  @NonNull
  public final EditText ivrPin;

  @NonNull
  public final EditText medicaidId;

  /**
   * bind only finds the two spinners; no adapter, selection or listener is set here, so the caller
   * must attach them after binding.
   */
  @NonNull
  public final Spinner spinnerCaregiverType;

  @NonNull
  public final Spinner spinnerState;

  @NonNull
  public final EditText textAddressLine1;

  @NonNull
  public final EditText textAddressLine2;

  /**
   * textCaregiverType, textDate, textState and textVersion are the four text fields typed TextView
   * rather than EditText, so the bound views need only be TextViews and callers get no EditText
   * methods through them.
   */
  @NonNull
  public final TextView textCaregiverType;

  @NonNull
  public final EditText textCity;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final EditText textEmail;

  @NonNull
  public final EditText textFirstName;

  @NonNull
  public final EditText textLastName;

  @NonNull
  public final EditText textPhone;

  @NonNull
  public final EditText textSSN;

  @NonNull
  public final TextView textState;

  /**
   * The only field typed TextInputEditText; every other editable text field is a plain EditText,
   * so code needing TextInputEditText methods can rely on this one alone.
   */
  @NonNull
  public final TextInputEditText textUserName;

  @NonNull
  public final TextView textVersion;

  /**
   * Last id checked in bind, so the holder is constructed only after this lookup also succeeds.
   */
  @NonNull
  public final EditText textZip;

  /**
   * Private and stores each argument as given with no checks, relying on bind having already
   * rejected any null lookup.
   */
  private FragmentEditMyProfileBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonSave,
      @NonNull AppCompatImageButton buttonSetDateOfBirth, @NonNull TextView hintAddressline1,
      @NonNull TextView hintAddressline2, @NonNull TextView hintCity, @NonNull TextView hintDob,
      @NonNull TextView hintEmail, @NonNull TextView hintFirstname, @NonNull TextView hintIvrpin,
      @NonNull TextView hintLastname, @NonNull TextView hintMedicaidid,
      @NonNull TextView hintPhonenumber, @NonNull TextView hintSsn, @NonNull TextView hintUsername,
      @NonNull TextView hintZip, @NonNull ImageView imageAvatar,
      @NonNull ImageView imageAvatarPicker, @NonNull TextInputLayout inputLayoutAddressLine1,
      @NonNull TextInputLayout inputLayoutAddressLine2, @NonNull TextInputLayout inputLayoutCity,
      @NonNull TextInputLayout inputLayoutEmail, @NonNull TextInputLayout inputLayoutFirstName,
      @NonNull TextInputLayout inputLayoutIvrPin, @NonNull TextInputLayout inputLayoutLastName,
      @NonNull TextInputLayout inputLayoutMedicaidId, @NonNull TextInputLayout inputLayoutPhone,
      @NonNull TextInputLayout inputLayoutSSN, @NonNull TextInputLayout inputLayoutUserName,
      @NonNull TextInputLayout inputLayoutZip, @NonNull EditText ivrPin,
      @NonNull EditText medicaidId, @NonNull Spinner spinnerCaregiverType,
      @NonNull Spinner spinnerState, @NonNull EditText textAddressLine1,
      @NonNull EditText textAddressLine2, @NonNull TextView textCaregiverType,
      @NonNull EditText textCity, @NonNull TextView textDate, @NonNull EditText textEmail,
      @NonNull EditText textFirstName, @NonNull EditText textLastName, @NonNull EditText textPhone,
      @NonNull EditText textSSN, @NonNull TextView textState,
      @NonNull TextInputEditText textUserName, @NonNull TextView textVersion,
      @NonNull EditText textZip) {
    this.rootView = rootView;
    this.buttonSave = buttonSave;
    this.buttonSetDateOfBirth = buttonSetDateOfBirth;
    this.hintAddressline1 = hintAddressline1;
    this.hintAddressline2 = hintAddressline2;
    this.hintCity = hintCity;
    this.hintDob = hintDob;
    this.hintEmail = hintEmail;
    this.hintFirstname = hintFirstname;
    this.hintIvrpin = hintIvrpin;
    this.hintLastname = hintLastname;
    this.hintMedicaidid = hintMedicaidid;
    this.hintPhonenumber = hintPhonenumber;
    this.hintSsn = hintSsn;
    this.hintUsername = hintUsername;
    this.hintZip = hintZip;
    this.imageAvatar = imageAvatar;
    this.imageAvatarPicker = imageAvatarPicker;
    this.inputLayoutAddressLine1 = inputLayoutAddressLine1;
    this.inputLayoutAddressLine2 = inputLayoutAddressLine2;
    this.inputLayoutCity = inputLayoutCity;
    this.inputLayoutEmail = inputLayoutEmail;
    this.inputLayoutFirstName = inputLayoutFirstName;
    this.inputLayoutIvrPin = inputLayoutIvrPin;
    this.inputLayoutLastName = inputLayoutLastName;
    this.inputLayoutMedicaidId = inputLayoutMedicaidId;
    this.inputLayoutPhone = inputLayoutPhone;
    this.inputLayoutSSN = inputLayoutSSN;
    this.inputLayoutUserName = inputLayoutUserName;
    this.inputLayoutZip = inputLayoutZip;
    this.ivrPin = ivrPin;
    this.medicaidId = medicaidId;
    this.spinnerCaregiverType = spinnerCaregiverType;
    this.spinnerState = spinnerState;
    this.textAddressLine1 = textAddressLine1;
    this.textAddressLine2 = textAddressLine2;
    this.textCaregiverType = textCaregiverType;
    this.textCity = textCity;
    this.textDate = textDate;
    this.textEmail = textEmail;
    this.textFirstName = textFirstName;
    this.textLastName = textLastName;
    this.textPhone = textPhone;
    this.textSSN = textSSN;
    this.textState = textState;
    this.textUserName = textUserName;
    this.textVersion = textVersion;
    this.textZip = textZip;
  }

  /**
   * Returns the exact view passed to bind; after the three-argument inflate with attachToParent
   * true, this view is already a child of that parent.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root is left unattached and LayoutInflater has no parent from which
   * to build the root's layout params.
   */
  @NonNull
  public static FragmentEditMyProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditMyProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when a parent is given. The parent is used only to build the
    // root's layout params, and with attach true LayoutInflater would return the parent instead of
    // the layout's own root, which bind could not use.
    View root = inflater.inflate(R.layout.fragment_edit_my_profile, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the view is added, so a missing view throws while the root is already inside
    // parent.
    return bind(root);
  }

  /**
   * Checks the 47 ids in the same order as the fields are declared and stops at the first miss.
   * For example, if both R.id.hint_city and R.id.textZip are absent, the exception names hint_city
   * because it is checked earlier.
   */
  @NonNull
  public static FragmentEditMyProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      // id is overwritten before every lookup, so at a break it holds exactly the id whose view
      // was not found.
      id = R.id.buttonSave;
      // findChildViewById returns null when no view under rootView has the id. A view with the id
      // but of a different class fails at this assignment with ClassCastException rather than
      // returning null.
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonSetDateOfBirth;
      AppCompatImageButton buttonSetDateOfBirth = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetDateOfBirth == null) {
        break missingId;
      }

      id = R.id.hint_addressline1;
      TextView hintAddressline1 = ViewBindings.findChildViewById(rootView, id);
      if (hintAddressline1 == null) {
        break missingId;
      }

      id = R.id.hint_addressline2;
      TextView hintAddressline2 = ViewBindings.findChildViewById(rootView, id);
      if (hintAddressline2 == null) {
        break missingId;
      }

      id = R.id.hint_city;
      TextView hintCity = ViewBindings.findChildViewById(rootView, id);
      if (hintCity == null) {
        break missingId;
      }

      id = R.id.hint_dob;
      TextView hintDob = ViewBindings.findChildViewById(rootView, id);
      if (hintDob == null) {
        break missingId;
      }

      id = R.id.hint_email;
      TextView hintEmail = ViewBindings.findChildViewById(rootView, id);
      if (hintEmail == null) {
        break missingId;
      }

      id = R.id.hint_firstname;
      TextView hintFirstname = ViewBindings.findChildViewById(rootView, id);
      if (hintFirstname == null) {
        break missingId;
      }

      id = R.id.hint_ivrpin;
      TextView hintIvrpin = ViewBindings.findChildViewById(rootView, id);
      if (hintIvrpin == null) {
        break missingId;
      }

      id = R.id.hint_lastname;
      TextView hintLastname = ViewBindings.findChildViewById(rootView, id);
      if (hintLastname == null) {
        break missingId;
      }

      id = R.id.hint_medicaidid;
      TextView hintMedicaidid = ViewBindings.findChildViewById(rootView, id);
      if (hintMedicaidid == null) {
        break missingId;
      }

      id = R.id.hint_phonenumber;
      TextView hintPhonenumber = ViewBindings.findChildViewById(rootView, id);
      if (hintPhonenumber == null) {
        break missingId;
      }

      id = R.id.hint_ssn;
      TextView hintSsn = ViewBindings.findChildViewById(rootView, id);
      if (hintSsn == null) {
        break missingId;
      }

      id = R.id.hint_username;
      TextView hintUsername = ViewBindings.findChildViewById(rootView, id);
      if (hintUsername == null) {
        break missingId;
      }

      id = R.id.hint_zip;
      TextView hintZip = ViewBindings.findChildViewById(rootView, id);
      if (hintZip == null) {
        break missingId;
      }

      id = R.id.imageAvatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.imageAvatarPicker;
      ImageView imageAvatarPicker = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatarPicker == null) {
        break missingId;
      }

      id = R.id.inputLayoutAddressLine1;
      TextInputLayout inputLayoutAddressLine1 = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutAddressLine1 == null) {
        break missingId;
      }

      id = R.id.inputLayoutAddressLine2;
      TextInputLayout inputLayoutAddressLine2 = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutAddressLine2 == null) {
        break missingId;
      }

      id = R.id.inputLayoutCity;
      TextInputLayout inputLayoutCity = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutCity == null) {
        break missingId;
      }

      id = R.id.inputLayoutEmail;
      TextInputLayout inputLayoutEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutEmail == null) {
        break missingId;
      }

      id = R.id.inputLayoutFirstName;
      TextInputLayout inputLayoutFirstName = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutFirstName == null) {
        break missingId;
      }

      id = R.id.inputLayoutIvrPin;
      TextInputLayout inputLayoutIvrPin = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutIvrPin == null) {
        break missingId;
      }

      id = R.id.inputLayoutLastName;
      TextInputLayout inputLayoutLastName = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutLastName == null) {
        break missingId;
      }

      id = R.id.inputLayoutMedicaidId;
      TextInputLayout inputLayoutMedicaidId = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutMedicaidId == null) {
        break missingId;
      }

      id = R.id.inputLayoutPhone;
      TextInputLayout inputLayoutPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutPhone == null) {
        break missingId;
      }

      id = R.id.inputLayoutSSN;
      TextInputLayout inputLayoutSSN = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutSSN == null) {
        break missingId;
      }

      id = R.id.inputLayoutUserName;
      TextInputLayout inputLayoutUserName = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutUserName == null) {
        break missingId;
      }

      id = R.id.inputLayoutZip;
      TextInputLayout inputLayoutZip = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutZip == null) {
        break missingId;
      }

      id = R.id.ivrPin;
      EditText ivrPin = ViewBindings.findChildViewById(rootView, id);
      if (ivrPin == null) {
        break missingId;
      }

      id = R.id.medicaidId;
      EditText medicaidId = ViewBindings.findChildViewById(rootView, id);
      if (medicaidId == null) {
        break missingId;
      }

      id = R.id.spinnerCaregiverType;
      Spinner spinnerCaregiverType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCaregiverType == null) {
        break missingId;
      }

      id = R.id.spinnerState;
      Spinner spinnerState = ViewBindings.findChildViewById(rootView, id);
      if (spinnerState == null) {
        break missingId;
      }

      id = R.id.textAddressLine1;
      EditText textAddressLine1 = ViewBindings.findChildViewById(rootView, id);
      if (textAddressLine1 == null) {
        break missingId;
      }

      id = R.id.textAddressLine2;
      EditText textAddressLine2 = ViewBindings.findChildViewById(rootView, id);
      if (textAddressLine2 == null) {
        break missingId;
      }

      id = R.id.textCaregiverType;
      TextView textCaregiverType = ViewBindings.findChildViewById(rootView, id);
      if (textCaregiverType == null) {
        break missingId;
      }

      id = R.id.textCity;
      EditText textCity = ViewBindings.findChildViewById(rootView, id);
      if (textCity == null) {
        break missingId;
      }

      id = R.id.textDate;
      TextView textDate = ViewBindings.findChildViewById(rootView, id);
      if (textDate == null) {
        break missingId;
      }

      id = R.id.textEmail;
      EditText textEmail = ViewBindings.findChildViewById(rootView, id);
      if (textEmail == null) {
        break missingId;
      }

      id = R.id.textFirstName;
      EditText textFirstName = ViewBindings.findChildViewById(rootView, id);
      if (textFirstName == null) {
        break missingId;
      }

      id = R.id.textLastName;
      EditText textLastName = ViewBindings.findChildViewById(rootView, id);
      if (textLastName == null) {
        break missingId;
      }

      id = R.id.textPhone;
      EditText textPhone = ViewBindings.findChildViewById(rootView, id);
      if (textPhone == null) {
        break missingId;
      }

      id = R.id.textSSN;
      EditText textSSN = ViewBindings.findChildViewById(rootView, id);
      if (textSSN == null) {
        break missingId;
      }

      id = R.id.textState;
      TextView textState = ViewBindings.findChildViewById(rootView, id);
      if (textState == null) {
        break missingId;
      }

      id = R.id.textUserName;
      TextInputEditText textUserName = ViewBindings.findChildViewById(rootView, id);
      if (textUserName == null) {
        break missingId;
      }

      id = R.id.textVersion;
      TextView textVersion = ViewBindings.findChildViewById(rootView, id);
      if (textVersion == null) {
        break missingId;
      }

      id = R.id.textZip;
      EditText textZip = ViewBindings.findChildViewById(rootView, id);
      if (textZip == null) {
        break missingId;
      }

      // Reached only when all 47 lookups found a view; the cast requires the root given to bind to
      // be a RelativeLayout.
      return new FragmentEditMyProfileBinding((RelativeLayout) rootView, buttonSave,
          buttonSetDateOfBirth, hintAddressline1, hintAddressline2, hintCity, hintDob, hintEmail,
          hintFirstname, hintIvrpin, hintLastname, hintMedicaidid, hintPhonenumber, hintSsn,
          hintUsername, hintZip, imageAvatar, imageAvatarPicker, inputLayoutAddressLine1,
          inputLayoutAddressLine2, inputLayoutCity, inputLayoutEmail, inputLayoutFirstName,
          inputLayoutIvrPin, inputLayoutLastName, inputLayoutMedicaidId, inputLayoutPhone,
          inputLayoutSSN, inputLayoutUserName, inputLayoutZip, ivrPin, medicaidId,
          spinnerCaregiverType, spinnerState, textAddressLine1, textAddressLine2, textCaregiverType,
          textCity, textDate, textEmail, textFirstName, textLastName, textPhone, textSSN,
          textState, textUserName, textVersion, textZip);
    }
    // Turns the failing integer id into its resource name, in the form package:id/entry, so the
    // message names the layout id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Raised as NullPointerException, so callers see, for example, a message ending in id/textZip
    // when only that view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
