/*
 * Draws a top bar row with a cancel control, a centred title and an add control for adding tasks
 * to a visit. The constructor holds everything the two click handlers need, so Content takes no
 * parameters. Cancel builds VisitStartedDismissAction from the dialog helper and the
 * services-visibility flag. Add builds VisitStartedAddTasksAction from the pending task map, both
 * view models, the context, the visit, the care plans, the dialog helper and the same flag.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.AnimatedTransitionDialogHelper
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel

// Top app bar content while adding tasks: cancel action, title and add action.
class VisitStartedTopAppBarContent(
    private val dialogHelper: AnimatedTransitionDialogHelper,
    private val servicesAreVisible: MutableState<Boolean>,
    private val relationTasksToAdd: Map<String, List<SavedTask>>,
    private val visitStartedViewModel: VisitStartedViewModel,
    private val context: Context,
    private val visit: Visit,
    private val services: List<SavedCarePlan>,
    private val visitServiceViewModel: VisitServiceViewModel,
) {
    /**
     * The RowScope receiver lets this be called from a Row-scoped slot, such as a top app bar's
     * content lambda. The weight modifiers below come from the inner Row's own scope, not from
     * this receiver.
     */
    @Composable
    fun RowScope.Content() {
        // Weights 2, 6 and 2 add up to 10. The cancel and add columns each take 20% of the width
        // and the title takes 60%, so the title stays centred between two equal side controls.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start

        ) {
            // The action object is built anew on every recomposition from the current constructor
            // values and is passed straight in as the click handler. The semantics block makes the
            // whole column one button for accessibility services, labelled "Cancel Add Tasks".
            Column(
                modifier = Modifier
                    .weight(2f)
                    .clickable(onClick = VisitStartedDismissAction(dialogHelper, servicesAreVisible))
                    .semantics(properties = {
                    contentDescription = "Cancel Add Tasks"
                    role = Role.Button
                }),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The content description is null because the enclosing column's semantics already
                // describe the control. The 4dp end padding applies only to the icon, not to the
                // label beneath it.
                Icon(
                    modifier = Modifier
                        .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp)
                        .size(26.dp)
                    ,
                    painter =
                    painterResource(id = R.drawable.ic_close_instruction),
                    contentDescription = null,
                    tint = bluePrimaryColor,
                )
                // The visible label comes from a string resource. The accessibility label set on
                // the column is a fixed English string.
                Text(
                    text = stringResource(id = R.string.action_cancel),
                    style = MaterialTheme.typography.body2,
                    color = slateColor
                )
            }

            // Content is centred in the box, while the side columns align their content to the
            // top.
            Box(
                modifier = Modifier
                    .weight(6f),
                contentAlignment = Alignment.Center
            ) {
                // The semantics description "Adding Tasks" is a fixed string, separate from the
                // localized text shown. The 8dp top padding moves only the title down within its
                // centred box.
                Text(
                    modifier = Modifier.semantics(properties = {
                        contentDescription = "Adding Tasks"
                    }).padding(
                        start = 0.dp,
                        top = 8.dp,
                        end = 0.dp,
                        bottom = 0.dp
                    ),
                    text = stringResource(id = R.string.action_add_task),
                    style = MaterialTheme.typography.button,
                    color = slateColor
                )
            }

            // Every constructor value except the dialog helper's sole use in cancel goes into this
            // action, including servicesAreVisible, which both actions receive. The action is
            // recreated on each recomposition, just like the cancel action.
            Column(
                modifier = Modifier
                    .weight(2f)
                    .clickable(
                        onClick = VisitStartedAddTasksAction(
                            relationTasksToAdd,
                        visitStartedViewModel,
                        context,
                        visit,
                        dialogHelper,
                        services,
                        visitServiceViewModel,
                        servicesAreVisible )
                    )
                    .semantics(properties = {
                        contentDescription = "Add Tasks to Care Plan"
                        role = Role.Button
                    }),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This icon has the same size and padding as the cancel icon, so both side
                // controls look alike.
                Icon(
                    modifier = Modifier
                        .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp)
                        .size(26.dp),
                    painter =
                    painterResource(id = R.drawable.ic_add),
                    contentDescription = null ,
                    tint = bluePrimaryColor
                )
                // This label uses R.string.action_add, not action_add_task, which is the title's
                // string.
                Text(
                    text = stringResource(R.string.action_add),
                    style = MaterialTheme.typography.body2,
                    color = slateColor
                )
            }
        }
    }
}
