/*
 * Gives Modifier.semantics a reusable block that sets the node's accessibility role to Button, so
 * screen readers announce it as a button.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

object ButtonRoleSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
    }
}
