/*
 * Draws a row that shows the visit's actual times and, only for caregivers, an undo control that
 * restarts the visit. A tap on the control goes through RestartVisitAction to the view model's
 * restartVisit. ButtonRoleSemantics marks the control as a button for accessibility services. Role
 * here is the app's user-role enum, not the Compose semantics Role.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.VisitActualTimes
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.models.Visit
import com.renvator.evv.models.enums.Role
import com.renvator.evv.viewmodels.VisitStartedViewModel

class VisitStartedUndoItem(
    private val visit: Visit,
    private val userRole: Role,
    private val visitStartedViewModel: VisitStartedViewModel
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the times all the width that the undo control doesn't take, which
            // pushes the control to the end of the row.
            VisitActualTimes(
                visit,
                null,
                modifier = Modifier.weight(1f)
            )

            // Only caregivers may undo the start of a visit
            if (userRole == Role.Caregiver) {
                // The click handler and the button role sit on this inner row, so the icon and its
                // label form one tap target and one accessible element.
                Row(
                    modifier = Modifier
                        .clickable(onClick = RestartVisitAction(visitStartedViewModel))
                        .semantics(properties = ButtonRoleSemantics),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description is null because the Text beside it already names the
                    // action for screen readers.
                    Icon(
                        painter = painterResource(R.drawable.ic_undo),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(26.dp),
                        tint = bluePrimaryColor
                    )
                    Text(
                        text = stringResource(R.string.action_undo_start),
                        color = bluePrimaryColor
                    )
                }
            }
        }
    }
}
