/*
 * Passes the visit to VisitRecipientsDatesAndStatus inside a lazy list item, padded 16dp on start,
 * top and end but not on the bottom. hideVisitStatus is false, so the status stays shown.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvator.evv.composables.common.VisitRecipientsDatesAndStatus
import com.renvator.evv.models.Visit

internal class VisitRecipientsItem(private val visit: Visit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        VisitRecipientsDatesAndStatus(
            visit,
            modifier = Modifier
                .padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp
                ),
            hideVisitStatus = false
        )
    }
}
