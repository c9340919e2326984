/*
 * Lays out the late-visit screen for one visit: a grey, full-width header summarizing the visit's
 * recipients and dates, followed by the late-visit form, which is given the same visit and view
 * model.
 */
package com.renvator.evv.composables.visit.missed_visits_reporting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.VisitRecipientsDatesAndStatus
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.LateVisitViewModel

/**
 * The opt-in is needed because testTagsAsResourceId, set on the form's modifier below, is an
 * experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LateVisit(
    visit: Visit,
    lateVisitViewModel: LateVisitViewModel,
) {
  Column(modifier = Modifier.padding(12.dp)) {
    Box(
        modifier =
            Modifier.background(backgroundGreyColor).fillMaxWidth(),
    ) {
      // The header hides the visit status and shows only recipients and dates.
      VisitRecipientsDatesAndStatus(
          visit = visit,
          modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
          hideVisitStatus = true,
      )
    }
    // With test tags exposed as resource IDs, UI-testing tools that look up Android resource IDs
    // can find the tagged elements inside the form.
    LateVisitForm(
        lateVisitViewModel = lateVisitViewModel,
        visit = visit,
        modifier = Modifier.semantics { testTagsAsResourceId = true },
    )
  }
}
