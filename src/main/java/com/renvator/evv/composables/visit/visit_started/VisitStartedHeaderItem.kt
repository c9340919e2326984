/*
 * Draws the top of the started-visit screen: the visit's recipients and dates with the status
 * hidden, then a See Recipient Details button. The button appears only when the enterprise flag is
 * set and the visit has exactly one patient. With zero patients, or with two or more, it is left
 * out.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.VisitRecipientsDatesAndStatus
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitStartedViewModel

class VisitStartedHeaderItem(
    private val visit: Visit,
    private val hasEnterpriseVersion: Boolean,
    private val visitStartedViewModel: VisitStartedViewModel,
    private val terminologyText: String
) {
    /**
     * Adds no container of its own, so its two children go straight into whatever layout the
     * caller is building.
     */
    @Composable
    operator fun invoke() {
        VisitRecipientsDatesAndStatus(
            visit = visit,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
            hideVisitStatus = true
        )

        // Check if Visit has one and only one Recipient before showing See Recipient Details button
        if (visit.patients.size == 1 &&
            hasEnterpriseVersion
        ) {
            SeeRecipientDetails(
                model = visitStartedViewModel,
                patients = visit.patients,
                terminology = terminologyText
            )
        }
    }
}
