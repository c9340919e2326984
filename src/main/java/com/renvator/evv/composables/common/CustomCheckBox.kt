/*
 * Draws two 26dp tappable checkbox boxes that announce themselves to accessibility services as
 * checkboxes and delegate the drawing of the icon to GenerateIconWithStatus. CustomCheckBox passes
 * a status string through unchanged, while StyledCheckBox turns a boolean into one of four status
 * strings. Both read a MutableState, so the icon redraws when that state changes, and both hand
 * taps to the caller's callback.
 */
package com.renvator.evv.composables.common

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R

/**
 * The status text is forwarded as is, together with the alternate-version flag.
 */
@Composable
fun CustomCheckBox(
    status: MutableState<String>,
    @StringRes type: Int = R.string.voiceover_task_status_label,
    shouldUseAlternateVersion: Boolean = false,
    onCheckedChange: (() -> Unit)?
) {
    val label = stringResource(type)

    // The click label says what a tap does, while the semantics block below names the control.
    val toggleDescription = stringResource(id = R.string.voiceover_change_hint)
    Box(
        modifier = Modifier
            .size(26.dp)
            .clickable(
                onClickLabel = toggleDescription, onClick = { onCheckedChange!!() }
            )
            .semantics {
                // The checkbox role and the label from the type resource are what accessibility
                // services read out.
                role = Role.Checkbox
                contentDescription = label
            },
        contentAlignment = Alignment.TopStart
    ) {
        // An empty status shows no icon
        if (status.value != "") {
            GenerateIconWithStatus(
                status = status.value,
                shouldUseAlternateVersion = shouldUseAlternateVersion
            )
        }
    }
}


@Composable
fun StyledCheckBox(
    checked: MutableState<Boolean>,
    @StringRes type: Int = R.string.voiceover_service_status_label,
    onCheckedChange: (() -> Unit)?
) {
    val label = stringResource(type)
    val toggleDescription = stringResource(id = R.string.voiceover_toggle_hint)
    Box(
        modifier = Modifier
            .size(26.dp)
            .clickable(
                onClickLabel = toggleDescription, onClick = { onCheckedChange!!() }
            )
            .semantics {
                role = Role.Checkbox
                contentDescription = label
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The type resource chooses the wording. For example, action_add_task with checked true
        // gives "CHECKED", and any other type gives "COMPLETED".
        if (checked.value) {
            GenerateIconWithStatus(
                status = if (type == R.string.action_add_task) "CHECKED" else "COMPLETED"
            )
        } else {
            // When unchecked, action_add_task gives "NOT_CHECKED" and any other type gives "NOT
            // COMPLETED".
            GenerateIconWithStatus(
                status = if (type == R.string.action_add_task) "NOT_CHECKED" else "NOT COMPLETED"
            )
        }
    }
}
