/*
 * Shows a white, padded row that holds a centered loading indicator while the advance-info flag is
 * true, and otherwise a column with one PatientMRNInfo entry per triple in patientMRNs. The class
 * is itself a composable lambda, so an instance can be passed wherever a composable content block
 * is expected. Because the State value is read inside invoke, the row recomposes and switches to
 * the list when loading ends.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.CenteredLoading

internal class AdvanceInfoContent(
    private val itsLoadingAdvanceInfo: State<Boolean>,
    private val patientMRNs: List<Triple<String, String, String>>,
    private val providerNames: Map<String, String>,
    private val naText: String
) : @androidx.compose.runtime.Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Padding comes before background, so the 16dp margin lies outside the white fill.
        Row(
            modifier = Modifier.padding(16.dp).background(Color.White),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            if (itsLoadingAdvanceInfo.value) {
                CenteredLoading()
            } else {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only the final triple gets isNotLastItem false: with three triples, indexes
                    // 0 and 1 pass true and index 2 passes false. An empty list leaves the column
                    // empty.
                    patientMRNs.forEachIndexed { index, triple ->
                        PatientMRNInfo(
                            mrnInfo = triple,
                            providerNames = providerNames,
                            naText = naText,
                            isNotLastItem = index != patientMRNs.lastIndex
                        )
                    }
                }
            }
        }
    }
}
