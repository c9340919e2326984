/*
 * Builds the recipient details screen as one scrolling list of sections fed by flows on
 * PatientViewModel. RecipientDetails collects those flows, works out whether there is only one
 * recipient and whether the recipient's provider links count as enterprise, then adds items in a
 * fixed order. The order is either a recipient dropdown or a name heading with a scheduled-visits
 * link, then info, address, phones, emergency contacts, optional prior authorizations, documents
 * and the enterprise-only sections. Loading flags and retrieved data are mostly passed down as
 * State objects, so each section reads the current value itself.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.composables.theme.BluePrimaryColor
import com.renvator.evv.composables.theme.SlateColor
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Terminology
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
fun RecipientDetails(
    patient: Patient,
    comesFromRecipientsScreen: Boolean,
    patients: List<Patient>?,
    model: PatientViewModel,
    accountManager: AccountManager,
    recipientTerminology: String?
) {
    // These are kept as State objects rather than unwrapped with by, so the child sections read
    // .value themselves and pick up later emissions.
    val addressesRetrieved = model.addressRetrieved.collectAsState()
    val recipientProviderLink by model.recipientProviderLink.collectAsState()
    val phonesRetrieved = model.phonesRetrieved.collectAsState()
    val advancedPatientInfoRetrieved = model.advancedPatientRetrieved.collectAsState()
    val itsLoadingAddress = model.itsLoadingAddress.collectAsState()
    val itsLoadingAdvanceInfo = model.itsLoadingAdvanceInfo.collectAsState()
    // Read by delegation because it is only used here, to decide whether the prior authorizations
    // item is added at all.
    val authorizationsRetrieved by model.authorizationsRetrieved.collectAsState()

    val context = LocalContext.current
    val naText = context.getString(R.string.text_na)

    // This is null when no provider links have been retrieved, otherwise it is the list of their
    // provider ids, and itsEnterprise turns it into the flag that gates the last block of
    // sections.
    val recipientProviderIds = recipientProviderLink?.map { it.providerId }
    val itsEnterprise = accountManager.itsEnterprise(recipientProviderIds)
    val providersFullNameAndId = accountManager.providerNames()

    // remember has no keys here, so the selected index starting at 0 and the name taken from
    // patient.fullName survive recomposition and are not reset when a different patient argument
    // arrives.
    val currentSelected = remember { mutableStateOf(0) }
    val currentPatientName = remember { mutableStateOf(patient.fullName) }

    val itsArrayNullOrEmpty = patients.isNullOrEmpty()
    val itsOnlyOneElemInList = patients?.size == 1
    // A null or empty list gives true, a list of one gives true, and a list of three gives false.
    val isSingleRecipient = if (itsArrayNullOrEmpty || itsOnlyOneElemInList) true else false
    val recipientTerminologyLabel = Terminology.apply(
        recipientTerminology,
        context.getString(R.string.text_recipient_info)
    )

    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the list take all the height the Column has left, so it scrolls inside
        // the screen instead of growing past it.
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            if (!comesFromRecipientsScreen) {
                item {
                    // The call returns a function that is then invoked with this item's
                    // LazyItemScope, which is why (this) follows the argument list.
                    RecipientDropDownContent(
                        patients,
                        patient,
                        isSingleRecipient,
                        currentSelected,
                        model,
                        currentPatientName)(this)
                }
                item {
                    RecipientDetailSpacer()
                }
            } else {
                item {
                    // Coming from the recipients screen there is no switcher, so the remembered
                    // name is shown as a plain heading.
                    RecipientDetailsName(currentPatientName.value)
                }
                item {
                    SeeScheduledVisits(model)
                }
            }
            item {
                RecipientDetailItemContent(
                    recipientTerminologyLabel,
                    itsLoadingAdvanceInfo,
                    advancedPatientInfoRetrieved
                )(this)
            }
            item {
                RecipientAddressItem(itsLoadingAddress, addressesRetrieved, model)
            }
            item {
                // The phone section reuses the address loading flag, not a loading flag of its
                // own, and its Content is called inside the section object's scope.
                with(RecipientPhoneNumbersItem(itsLoadingAddress, phonesRetrieved, model)) { Content() }
            }
            item {
                with(RecipientEmergencyContactsItem(itsLoadingAdvanceInfo, naText, advancedPatientInfoRetrieved, model)) { Content() }
            }
            // No item is added while the authorizations are null or empty, so the card is absent
            // rather than shown blank.
            if (!authorizationsRetrieved.isNullOrEmpty()) {
                item {
                    ExpandablePriorAuthorizations(model)
                }
            }
            item {
                ExpandableDocuments(model)
            }
            // Sections shown only for enterprise providers
            if (itsEnterprise) {
                // These values come from direct getter calls on the model during composition, not
                // from collected flows. Each section below is added only when its value is
                // non-empty.
                val mrn = model.getPatientMRN()
                if (!mrn.isNullOrEmpty()) {
                    item {
                        RecipientDetailMrnItem(itsLoadingAdvanceInfo, mrn, providersFullNameAndId, naText)
                    }
                }
                val primaryPhysician = model.getPrimaryPhysician()
                if (!primaryPhysician.isNullOrEmpty()) {
                    item {
                        PrimaryPhysiciansItem(
                            itsLoadingAdvanceInfo, primaryPhysician, providersFullNameAndId, model, naText
                        )
                    }
                }
                val careTeam = model.getCareTeam()
                if (!careTeam.isNullOrEmpty()) {
                    item {
                        CareRecordTeamItem(
                            itsLoadingAdvanceInfo, careTeam, providersFullNameAndId, model, naText
                        )
                    }
                }
                val notes = model.getNotes()
                if (!notes.isNullOrEmpty()) {
                    item {
                        // Notes have no section composable of their own, so they are wrapped in an
                        // ExpandableCard with a visit notes title and a white content background.
                        ExpandableCard(
                            LocalContext.current.getString(R.string.title_visit_notes),
                            backgroundForContent = Color.White
                        ) {
                            AdvanceInfoNotesContent(
                                itsLoadingAdvanceInfo, notes, providersFullNameAndId, naText
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A tappable row that calls goToScheduledVisits.call() on the model when tapped and does no
 * navigation itself.
 */
@Composable
private fun SeeScheduledVisits (model: PatientViewModel){
    Row(modifier = Modifier
        .padding(16.dp)
        .clickable {
            model.goToScheduledVisits.call()
        }, verticalAlignment = Alignment.CenterVertically) {
        // Both icons have an empty contentDescription, so accessibility services skip them and
        // read only the heading text.
        Icon(
            painter = painterResource(R.drawable.ic_date),
            contentDescription = "",
            modifier = Modifier.padding(end = 4.dp),
            tint = BluePrimaryColor
        )
        // The color argument takes precedence over the SlateColor in the style, so the text shows
        // in BluePrimaryColor and underlined. Its weight(1f) pushes the chevron to the far end of
        // the row.
        Text(
            text = LocalContext.current.getString(R.string.action_scheduled_visits),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.subtitle1.copy(
                color = SlateColor,
                textDecoration = TextDecoration.Underline
            ),
            color = BluePrimaryColor
        )
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = "",
            modifier = Modifier.padding(end = 4.dp),
            tint = BluePrimaryColor
        )
    }
}

/**
 * The recipient's name as the heading of the details, shown when they come from the recipients
 * screen (where there is no recipient to switch to).
 */
@Composable
private fun RecipientDetailsName(name: String) {
    // There is top and side padding but no bottom padding, so the next item sits directly under
    // the name.
    Text(
        text = name,
        modifier = Modifier
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .semantics { heading() },
        color = SlateColor,
        style = MaterialTheme.typography.h6
    )
}
