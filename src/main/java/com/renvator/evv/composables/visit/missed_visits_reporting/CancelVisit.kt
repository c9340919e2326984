/*
 * Builds the cancel-visit screen as one column: a grey, full-width header summarising the visit,
 * then the missed-visit form. The visit feeds only the header, and the form gets only the view
 * model, so the form's state must come from that view model.
 */
package com.renvator.evv.composables.visit.missed_visits_reporting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvator.evv.composables.common.VisitRecipientsDatesAndStatus
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.CancelVisitViewModel

@Composable
fun CancelVisit(
    visit: Visit,
    cancelVisitViewModel: CancelVisitViewModel,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The grey background still spans the full width even though it comes before fillMaxWidth,
        // because it draws over the size its inner layout ends up with.
        Box(
            modifier = Modifier
                .background(color = backgroundGreyColor)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Bottom padding is zero, so the header text sits against the bottom edge of the grey
            // box.
            VisitRecipientsDatesAndStatus(visit, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 0.dp), true)
        }

        MissedVisitForm(
            cancelVisitViewModel = cancelVisitViewModel,
        )
    }
}
