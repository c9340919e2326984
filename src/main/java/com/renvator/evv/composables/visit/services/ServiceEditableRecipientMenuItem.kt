/*
 * Composable content for a dropdown menu item that shows a recipient's full name as body text,
 * with 16dp of padding on each side. It is invoked with the item's RowScope, which it does not
 * use.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renvator.evv.models.Patient

class ServiceEditableRecipientMenuItem(
    private val recipient: Patient,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        dropdownMenuItem: RowScope
    ) {
        // The text colour follows the theme's onSurface colour, while the text background stays
        // white whatever the theme.
        Text(
            text = recipient.fullName,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.body1.copy(
                color = MaterialTheme.colors.onSurface,
                background = Color.White,
            )
        )
    }
}
