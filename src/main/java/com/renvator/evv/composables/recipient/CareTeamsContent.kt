/*
 * Shows a recipient's care teams in a padded white row: while the advance-info loading flag is
 * true it shows a centered spinner, otherwise it stacks one CareTeamInfo entry per team with thin
 * slate dividers between them. Provider names, view model and not-available text go unchanged to
 * every entry.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.CenteredLoading
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.CareTeam
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
fun CareTeamsContent(
    itsLoadingAdvanceInfo: State<Boolean>,
    careTeams: List<Pair<String, List<CareTeam>?>>,
    providerNames: Map<String, String>,
    model: PatientViewModel,
    naText: String
) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .background(Color.White),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the State value here makes the row recompose when loading ends, which swaps the
        // spinner for the list.
        if (itsLoadingAdvanceInfo.value) {
            CenteredLoading()
        } else {
            // Weight 1 lets the column take the row's remaining width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each entry also gets its position in the list as its last argument.
                careTeams.forEachIndexed { index, careTeam ->
                    CareTeamInfo(careTeam, providerNames, model, naText, index)
                    // Draws a divider only between entries: with three teams, dividers follow
                    // indices 0 and 1, and with one team or none no divider is drawn.
                    if (index != careTeams.size - 1) {
                        Divider(
                            modifier = Modifier.padding(
                                start = 16.dp,
                                end = 16.dp,
                                top = 8.dp,
                                bottom = 8.dp
                            ),
                            color = slateColor,
                            thickness = 0.5.dp
                        )
                    }
                }
            }
        }
    }
}
