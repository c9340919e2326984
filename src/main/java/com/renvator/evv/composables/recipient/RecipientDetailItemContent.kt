/*
 * Puts the recipient's advanced details inside an expandable card titled with the given label. The
 * card is returned as a LazyItemScope lambda, so a lazy list can add it as one item. The loading
 * flag and patient state pass unchanged to RecipientDetailsContent, whose Content() draws the card
 * body.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.models.Patient

@Composable
internal fun RecipientDetailItemContent(
    recipientTerminologyLabel: String,
    itsLoadingAdvanceInfo: State<Boolean>,
    advancedPatientInfoRetrieved: State<Patient?>,
): @Composable LazyItemScope.() -> Unit {
    return {
        Row(Modifier, Arrangement.Start, Alignment.Top) {
            ExpandableCard(recipientTerminologyLabel, backgroundForContent = Color.White) {
                // Content() is called inside the card's content slot, so the details appear
                // wherever ExpandableCard places its body.
                RecipientDetailsContent(itsLoadingAdvanceInfo, advancedPatientInfoRetrieved).Content()
            }
        }
    }
}
