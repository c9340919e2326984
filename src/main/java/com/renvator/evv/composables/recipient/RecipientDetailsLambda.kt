/*
 * Renders a patient's emergency contacts inside a white, padded row, driven by a loading flag and
 * a patient held in Compose State values. While the flag is true only a loading indicator shows.
 * Once loading ends, a null patient shows not-available placeholders. Otherwise each contact
 * becomes a row with name and relationship on the left and a tappable phone number on the right,
 * which opens the system dialer. Rows carry spoken descriptions for accessibility, and thin
 * dividers separate consecutive rows.
 */
package com.renvator.evv.composables.recipient

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.common.CenteredLoading
import com.renvator.evv.composables.common.NotAvailable
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.visit.visit_details.Phone
import com.renvator.evv.models.EmergencyContact
import com.renvator.evv.models.Patient
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
internal fun RecipientEmergencyContacts(
    itsLoadingAdvanceInfo: State<Boolean>,
    naText: String,
    advancedPatientInfoRetrieved: State<Patient?>,
    model: PatientViewModel
) {
    // The dial intent is started from the Application context (see below).
    val application = LocalContext.current.applicationContext as Application
    Row(
        modifier = Modifier
            .padding(16.dp)
            .background(Color.White),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the State value here means a change in the loading flag recomposes this block
        // and swaps the indicator for the list.
        if (itsLoadingAdvanceInfo.value) {
            CenteredLoading()
        } else {
            // The weight makes the list take all row width left after the padding.
            Column(Modifier.weight(1f)) {
                if (advancedPatientInfoRetrieved.value != null) {
                    // The value was checked for null just above, so the list is read from that
                    // same patient.
                    val emergencyContacts = advancedPatientInfoRetrieved.value!!.emergencyContacts
                    //An empty list is shown as a single "not available" contact.
                    val contacts = if (emergencyContacts?.isEmpty() == true)
                        // For example, with naText "N/A" an empty list becomes one contact whose
                        // name, relationship and phone are all "N/A". A null list stays null.
                        listOf(EmergencyContact(naText, naText, naText)) else emergencyContacts

                    // When the patient has no contact list at all, contacts is null and this loop
                    // is skipped, so nothing is drawn below the loading state.
                    contacts?.forEachIndexed { index, contact ->

                        val relationship = stringResource(R.string.text_relationship)

                        Row (
                            modifier = Modifier.fillMaxWidth(1.0f),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(
                                modifier = Modifier
                                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                    .weight(2F)
                                    //Name and relationship are read as one item.
                                    .semantics(mergeDescendants = true) {}
                            ) {
                                Text(text = contact.name,
                                    Modifier
                                        .semantics {
                                            // The position is one-based, so the first contact is
                                            // read as "emergency contact 1 name" and then the name.
                                            contentDescription = "emergency contact ${index + 1} name ${contact.name}"
                                        },
                                    style = MaterialTheme.typography.subtitle1)

                                Text(text = contact.relationship,
                                    Modifier
                                        .semantics {
                                            // Here the index is the zero-based loop position,
                                            // unlike the one-based number in the name description
                                            // above.
                                            contentDescription = "$relationship ${contact.relationship}, Index $index"
                                        },
                                    style = MaterialTheme.typography.body1)
                            }
                            Column(
                                modifier = Modifier
                                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                    .align(Alignment.CenterVertically)
                            ) {
                                // Any exception from formatting is caught and turns the number
                                // into naText, which also disables dialing below.
                                val formattedPhoneNumber = try {
                                    Utils.formatPhone(contact.phoneNumber)
                                } catch (e: Exception) {
                                    naText
                                }

                                // The string embeds the zero-based index, so the first contact
                                // gets recipientdetails_emergencycontact0_phone_link.
                                Phone(formattedPhoneNumber,
                                    "recipientdetails_emergencycontact${index}_phone_link") {
                                    // Tapping a not-available number does nothing, because it
                                    // equals naText and no dial intent is built.
                                    if (formattedPhoneNumber != naText) {
                                        // Starting an activity from the Application context, which
                                        // is not an Activity, requires FLAG_ACTIVITY_NEW_TASK, or
                                        // Android throws at startActivity.
                                        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$formattedPhoneNumber"))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        application.startActivity(dial)
                                    }
                                }
                            }
                        }
                        // Dividers go only between rows. With three contacts, they follow indexes
                        // 0 and 1 but not 2.
                        if (index != contacts.size - 1) {
                            Divider(
                                color = slateColor,
                                thickness = 0.5.dp,
                                modifier = Modifier.padding(
                                    start = 16.dp,
                                    top = 8.dp,
                                    end = 16.dp,
                                    bottom = 8.dp
                                )
                            )
                        }
                    }
                } else {
                    // This branch is reached only after loading ends with no patient retrieved.
                    NotAvailable()
                    NotAvailable()
                }
            }
        }
    }
}
