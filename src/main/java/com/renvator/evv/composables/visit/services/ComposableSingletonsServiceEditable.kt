/*
 * Defines a reusable composable lambda that draws the delete action for an editable service as a
 * 20dp icon tinted slate.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor

/**
 * Kept as a top-level value so all callers share one lambda instance, and the localized
 * description gives screen readers a label.
 */
val deleteServiceIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_delete_all_messages),
        contentDescription = stringResource(id = R.string.action_delete),
        modifier = Modifier.size(20.dp),
        tint = slateColor
    )
}
