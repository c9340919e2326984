/*
 * Renders a recipient's primary physicians, showing a centered spinner instead while the loading
 * state is true. Otherwise PrimaryPhysicianInfo draws each physician triple in list order within
 * one column, and every entry receives the same provider-name map, view model and fallback text.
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
import com.renvator.evv.viewmodels.PatientViewModel

/**
 * Content section for primary physician details
 */
@Composable
fun RecipientDetailPhysicianContent(
    itsLoadingAdvanceInfo: State<Boolean>,
    primaryPhysicians: List<Triple<String, String, String>>,
    providerNames: Map<String, String>,
    model: PatientViewModel,
    naText: String
) {
    // Padding comes before background, so the white fill covers only the area inside the 16dp
    // inset.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .background(Color.White),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading .value subscribes this composable to the state, so it recomposes when loading
        // ends.
        if (itsLoadingAdvanceInfo.value) {
            CenteredLoading()
        } else {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // hasMoreItems is false only for the last entry: with three physicians, indices 0
                // and 1 get true and index 2 gets false. An empty list draws an empty column.
                primaryPhysicians.forEachIndexed { index, physician ->
                    PrimaryPhysicianInfo(
                        physician = physician,
                        providerNames = providerNames,
                        model = model,
                        naText = naText,
                        index = index,
                        hasMoreItems = index != primaryPhysicians.size - 1
                    )
                }
            }
        }
    }
}
