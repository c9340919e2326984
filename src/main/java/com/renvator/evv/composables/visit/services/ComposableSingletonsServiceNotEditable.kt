/*
 * Defines a reusable composable lambda that shows a filled note icon in the primary blue, labelled
 * for screen readers with the show-service-note text.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.renvator.evv.R
import com.renvator.evv.composables.theme.bluePrimaryColor

/**
 * No modifier is passed, so the icon keeps the Material Icon default size.
 */
val filledServiceNoteIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_note_filled),
        contentDescription = stringResource(id = R.string.voiceover_show_service_note_label),
        tint = bluePrimaryColor
    )
}
