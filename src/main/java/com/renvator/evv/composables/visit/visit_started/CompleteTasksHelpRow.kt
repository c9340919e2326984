/*
 * Draws a help row inside a lazy list item: an info icon and slate-coloured text about completing
 * tasks. Clicking the row calls InstructionActionCall built from the view model, and the row's
 * semantics come from InstructionButtonRole. It uses the same padding, full width, start
 * arrangement, centred vertical alignment and 26dp icon as the add-task row, so the two line up in
 * one list.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.viewmodels.VisitStartedViewModel

internal class CompleteTasksHelpRow(private val visitStartedViewModel: VisitStartedViewModel) {

    @Composable
    public fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .fillMaxWidth(1f)
                .clickable(onClick = InstructionActionCall(visitStartedViewModel))
                .semantics(mergeDescendants = false, properties = InstructionButtonRole),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_info_solid),
                contentDescription = null,
                tint = slateColor,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(26.dp)
            )

            Text(
                text = stringResource(id = R.string.text_help_complete_tasks),
                color = slateColor,
                style = MaterialTheme.typography.body1
            )
        }
    }
}
