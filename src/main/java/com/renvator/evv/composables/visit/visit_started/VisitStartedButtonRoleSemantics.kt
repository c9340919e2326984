/*
 * Semantics block that marks a node as a button for accessibility services.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

val VisitStartedButtonRoleSemantics: SemanticsPropertyReceiver.() -> Unit = { role = Role.Button }
