/*
 * Wraps the primary physicians section in an expandable card with a white content background, and
 * passes every argument unchanged to RecipientDetailPhysicianContent, which draws the card's body.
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
import com.renvator.evv.viewmodels.PatientViewModel

/**
 * As an extension on LazyItemScope it can only be called inside a lazy list item, and it forwards
 * the loading flag instead of checking it.
 */
@Composable
fun LazyItemScope.PrimaryPhysiciansItem(
    itsLoadingAdvanceInfo: State<Boolean>,
    primaryPhysicians: List<Triple<String, String, String>>,
    providerNames: Map<String, String>,
    model: PatientViewModel,
    naText: String
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The title is read through the current composition's Context, so it follows the active
        // locale.
        ExpandableCard(LocalContext.current.getString(R.string.text_recipient_care_record_primary_physician), backgroundForContent = Color.White, content = {
            RecipientDetailPhysicianContent(
                itsLoadingAdvanceInfo,
                primaryPhysicians,
                providerNames,
                model,
                naText
            )
        })
    }
}
