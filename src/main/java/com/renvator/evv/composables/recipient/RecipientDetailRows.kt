/*
 * Composable rows for the recipient details. Each row draws one entry tuple in a padded,
 * full-width column headed by the provider's name. The private helpers providerName and orNa give
 * every row the same placeholder rule. RowDivider draws the separator that the caller asks for
 * through each row's last-item flag. Rows that show a phone build a CallContactAction for that
 * number. Each phone link gets a layout id built from the entry's index, and for care teams also
 * from the member's index.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.LabelText
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.visit.visit_details.Phone
import com.renvator.evv.models.CareTeam
import com.renvator.evv.viewmodels.PatientViewModel

/*
 * The rows of the care-record sections of the recipient details (enterprise providers only). Each
 * entry belongs to one provider, named through providerNames (provider id to name); a blank value
 * shows naText. Phone numbers are tapped to call, through the view model's callAction.
 */

/** Provider name of the given id, or naText when it is unknown. */
private fun providerName(providerId: String, providerNames: Map<String, String>, naText: String) =
    providerNames[providerId]?.takeIf { it.isNotBlank() } ?: naText

/**
 * Null, empty and whitespace-only values all show naText, so a value of "  " never renders as a
 * blank line.
 */
private fun String?.orNa(naText: String) = if (this.isNullOrBlank()) naText else this

/** Divider between two entries of a section. */
@Composable
private fun RowDivider() {
    // The 16 dp side insets line the divider up with the rows' text; the 8 dp above and below add
    // to the rows' own padding.
    Divider(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        color = slateColor,
        thickness = 0.5.dp
    )
}

/**
 * One medical record number: (provider id, care record client id, care record chart number).
 */
@Composable
fun PatientMRNInfo(
    mrnInfo: Triple<String, String, String>,
    providerNames: Map<String, String>,
    naText: String,
    isNotLastItem: Boolean
) {
    // The same string is both shown and passed as voiceOverText, so a missing chart number is also
    // read aloud as naText.
    val chartNumber = mrnInfo.third.orNa(naText)
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)) {
        Text(
            text = providerName(mrnInfo.first, providerNames, naText),
            color = slateColor,
            style = MaterialTheme.typography.subtitle1
        )
        // Read digit by digit by screen readers (LabelText does that for digits-only text).
        LabelText(label = "", value = chartNumber, voiceOverText = chartNumber)
    }
    // The caller passes false for the last entry, so no separator trails the section.
    if (isNotLastItem) {
        RowDivider()
    }
}

/**
 * One note about the recipient: (provider id, note text).
 */
@Composable
fun NoteInfo(
    note: Pair<String, String>,
    providerNames: Map<String, String>,
    isNotLast: Boolean,
    naText: String
) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)) {
        Text(
            text = providerName(note.first, providerNames, naText),
            color = slateColor,
            style = MaterialTheme.typography.subtitle1
        )
        Text(
            text = note.second.orNa(naText),
            color = slateColor,
            style = MaterialTheme.typography.body1
        )
    }
    if (isNotLast) {
        RowDivider()
    }
}

/**
 * The care team of one provider: (provider id, members). Each member shows name, role and phone.
 */
@Composable
fun CareTeamInfo(
    careTeam: Pair<String, List<CareTeam>?>,
    providerNames: Map<String, String>,
    model: PatientViewModel,
    naText: String,
    index: Int
) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)) {
        Text(
            text = providerName(careTeam.first, providerNames, naText),
            color = slateColor,
            style = MaterialTheme.typography.subtitle1
        )
        // A null member list shows only the provider name, and unlike the other rows this one
        // never draws a RowDivider. For the role, an empty but non-null role does not fall back to
        // attributeName; orNa turns it into naText.
        careTeam.second.orEmpty().forEachIndexed { memberIndex, member ->
            Text(
                text = member.memberName.orNa(naText),
                modifier = Modifier.padding(top = 8.dp),
                color = slateColor,
                style = MaterialTheme.typography.body1
            )
            // The role, or else the attribute the member is listed under.
            Text(
                text = (member.role ?: member.attributeName).orNa(naText),
                color = slateColor,
                style = MaterialTheme.typography.body2
            )
            // A member without a phone still gets a Phone row, with naText as the number, and
            // naText is also handed to the call action.
            val phone = member.phone.orNa(naText)
            // The id joins the team's index and the member's index, e.g. team 1, member 0 gives
            // "recipientdetails_careteam1_member0_phone_link".
            Phone(
                phoneNumber = phone,
                layoutId = "recipientdetails_careteam${index}_member${memberIndex}_phone_link",
                action = CallContactAction(model, phone, naText)
            )
        }
    }
}

/**
 * One primary physician: (provider id, physician name, physician phone).
 */
@Composable
fun PrimaryPhysicianInfo(
    physician: Triple<String, String, String>,
    providerNames: Map<String, String>,
    model: PatientViewModel,
    naText: String,
    index: Int,
    hasMoreItems: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)) {
        Text(
            text = providerName(physician.first, providerNames, naText),
            color = slateColor,
            style = MaterialTheme.typography.subtitle1
        )
        Text(
            text = physician.second.orNa(naText),
            modifier = Modifier.padding(top = 8.dp),
            color = slateColor,
            style = MaterialTheme.typography.body1
        )
        // Same rule as for care team members: a missing phone reaches Phone and CallContactAction
        // as naText.
        val phone = physician.third.orNa(naText)
        Phone(
            phoneNumber = phone,
            layoutId = "recipientdetails_primaryphysician${index}_phone_link",
            action = CallContactAction(model, phone, naText)
        )
    }
    // True when more entries follow, the same meaning as isNotLastItem and isNotLast in the other
    // rows.
    if (hasMoreItems) {
        RowDivider()
    }
}
