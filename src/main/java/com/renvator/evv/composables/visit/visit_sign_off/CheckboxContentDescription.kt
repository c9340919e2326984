/*
 * Implements a semantics lambda that gives a node the checkbox role and sets its content
 * description to the text passed at construction.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

internal class CheckboxContentDescription(private val textContent: String) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Checkbox
        semantics.contentDescription = textContent
    }
}
