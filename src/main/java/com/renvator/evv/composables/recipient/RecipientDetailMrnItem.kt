/*
 * Shows a recipient's MRN list as a collapsible card inside a lazy list row. The card title and
 * its spoken label come from string resources. The loading flag, MRN triples, provider-name map
 * and fallback text pass unchanged to AdvanceInfoContent, whose returned composable becomes the
 * card body.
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

/**
 * MRN (Medical Record Number) row item component for LazyColumn integration
 */
@Composable
fun LazyItemScope.RecipientDetailMrnItem(
    itsLoadingAdvanceInfo: State<Boolean>,
    patientMRNs: List<Triple<String, String, String>>,
    providerNames: Map<String, String>,
    naText: String
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Both strings are resolved through the composition's current Context on each
        // recomposition of this row.
        val context = LocalContext.current
        val titleText = context.getString(R.string.text_recipient_care_record_mrn)
        val voiceOverText = context.getString(R.string.voiceover_recipient_care_record_mrn_label)

        // AdvanceInfoContent(...) returns a composable function, and the trailing () invokes it
        // inside the content slot.
        ExpandableCard(
            sectionName = titleText,
            backgroundForContent = Color.White,
            alternativeText = voiceOverText,
            content = {
                AdvanceInfoContent(
                    itsLoadingAdvanceInfo = itsLoadingAdvanceInfo,
                    patientMRNs = patientMRNs,
                    providerNames = providerNames,
                    naText = naText
                )()
            }
        )
    }
}
