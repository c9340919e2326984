/*
 * Semantics block that gives a node the button role, so accessibility services announce the
 * add-task row as a button.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

internal object AddTaskButtonRole: (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.role = Role.Button
    }
}
