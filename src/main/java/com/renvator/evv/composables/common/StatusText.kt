/*
 * Shows a visit's status as one secondary-colored caption line, cut off with an ellipsis when too
 * long.
 */
package com.renvator.evv.composables.common

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow

import com.renvator.evv.composables.theme.secondaryTextColor
import com.renvator.evv.models.Visit
import com.renvator.evv.models.VisitStatus

@Composable
fun StatusText(
    visit: Visit,
    modifier: Modifier = Modifier,
) {
    // Only whether this is non-null is used, as the pending flag given to the formatter.
    val pendingStatus = visit.getPendingStatus(context = LocalContext.current)

    // VisitStatus gets the visit's own status for both arguments; the formatter also receives the
    // visit itself.
    Text(
        text = VisitStatus(visit.status, visit.status).format(
            context = LocalContext.current, visit = visit, pending = pendingStatus != null
        ),
        modifier = modifier,
        color = secondaryTextColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.caption,
    )
}
