/*
 * Wraps the care-team section in an expandable card with a title from a string resource and a
 * white content background. The row and the card are the only layout this adds. Every argument is
 * passed unchanged to CareTeamsContent, which draws the card's body.
 */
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
import com.renvator.evv.models.CareTeam
import com.renvator.evv.viewmodels.PatientViewModel
import kotlin.Pair

@Composable
fun CareRecordTeamItem(
    itsLoadingAdvanceInfo: State<Boolean>,
    careTeams: List<Pair<String, List<CareTeam>?>>,
    providerNames: Map<String, String>,
    model: PatientViewModel,
    naText: String
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The title is resolved through LocalContext, which can only be read inside a composable.
        val context = LocalContext.current
        ExpandableCard(
            context.getString(R.string.text_recipient_care_record_team),
            backgroundForContent = Color.White
        ) {
            CareTeamsContent(itsLoadingAdvanceInfo, careTeams, providerNames, model, naText)
        }
    }
}
