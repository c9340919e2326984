/*
 * Draws the tappable add-task row inside a lazy list item: a plus icon and underlined text in the
 * primary blue. A click runs AddTaskClick with the view model, context and two state flags passed
 * to the constructor, so that handler chooses between an error message and toggling the dialog.
 * The row carries the button role for accessibility, and its text gets an empty semantics block.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context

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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.viewmodels.VisitStartedViewModel

internal class AddTaskRow(
    private val visitStartedViewModel: VisitStartedViewModel,
    private val context: Context,
    private val showDialog: MutableState<Boolean>,
    private val servicesAreVisible: MutableState<Boolean>
) {

    @Composable
    public fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .fillMaxWidth(1f)
                .clickable(
                    onClick = AddTaskClick(
                        visitStartedViewModel,
                        context,
                        showDialog,
                        servicesAreVisible
                    )
                )
                .semantics(properties = AddTaskButtonRole, mergeDescendants = false),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_plus_negative),
                contentDescription = null,
                tint = bluePrimaryColor,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(26.dp)
            )

            Text(
                text = stringResource(id = R.string.action_add_task),
                color = bluePrimaryColor,
                modifier = Modifier.semantics(properties = EmptySemantics, mergeDescendants = false),
                style = MaterialTheme.typography.body1.copy(textDecoration = TextDecoration.Underline)
            )
        }
    }
}
