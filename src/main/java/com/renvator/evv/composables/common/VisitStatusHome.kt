/*
 * Renders a compact visit status row: StatusIcon followed by a one-line italic label in the
 * secondary text color. The label comes from formatting a model VisitStatus with the current
 * Android context, the visit and a pending flag derived from the visit, so this file does not use
 * StatusText.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.secondaryTextColor
import com.renvator.evv.models.Visit
import com.renvator.evv.models.VisitStatus

@Composable
fun VisitStatusHome(
    visit: Visit,
    modifier: Modifier = Modifier,
)  {
    // Rebuilt on every recomposition; it wraps only the italic Lato font resource.
    val secondaryFont = FontFamily(
        Font(R.font.lato_italic),
    )

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusIcon(visit)
        val context = LocalContext.current
        // Only whether a pending status exists matters here; the value itself is dropped.
        val isPending = visit.getPendingStatus(context) != null
        // This resolves to the imported model class, since an explicit import shadows the
        // same-package VisitStatus composable; both arguments are the visit's status.
        val status = VisitStatus(visit.status, visit.status)
        val displayStatus = status.format(context, visit, isPending)

        val textStyle = TextStyle(
            color = secondaryTextColor,
            fontSize = 14.sp,
            fontFamily = secondaryFont,
        )

        // One unwrapped line; text that does not fit ends in an ellipsis.
        Text(
            displayStatus,
            modifier = Modifier,
            color = secondaryTextColor,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = textStyle,
        )
    }
}
