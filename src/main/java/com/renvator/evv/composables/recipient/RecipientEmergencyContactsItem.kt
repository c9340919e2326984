package com.renvator.evv.composables.recipient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renvator.evv.R
import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.models.Patient
import com.renvator.evv.viewmodels.PatientViewModel

/**
 * Displays emergency contact information for a recipient inside an expandable card.
 *
 * @param itsLoadingAdvanceInfo A [State] object indicating whether the advanced info is being loaded.
 * @param naText A string used as a fallback value for missing contact information.
 * @param advancedPatientInfoRetrieved A [State] object containing the retrieved advanced patient information, including emergency contacts.
 * @param model The [PatientViewModel] used to perform actions like making a phone call.
 */
class RecipientEmergencyContactsItem(
    private val itsLoadingAdvanceInfo: State<Boolean>,
    private val naText: String,
    private val advancedPatientInfoRetrieved: State<Patient?>,
    private val model: PatientViewModel
) {

    /**
     * The main composable function for the emergency contacts section.
     * It renders an [ExpandableCard] and sets its content to be the [EmergencyContactList].
     */
    @Composable
    fun LazyItemScope.Content() {
        // Content can only be called inside a lazy list item because it extends LazyItemScope. The
        // card sits at the start and top of the Row.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The header text comes from the current Context's resources and follows its locale.
            val emergencyContactTitle = LocalContext.current.getString(R.string.text_recipient_emergency)
            ExpandableCard(sectionName = emergencyContactTitle, backgroundForContent = Color.White) {
                // naText is passed along with the State holders, so the list has the fallback for
                // missing contact details. The holders themselves are not read here.
                RecipientEmergencyContacts(itsLoadingAdvanceInfo, naText, advancedPatientInfoRetrieved, model)
            }
        }
    }
}
