/*
 * Semantics lambda that tells accessibility services to announce the element it decorates as a
 * button.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

/**
 * A single object, so every use shares one stateless instance.
 */
internal object ServiceDurationButtonRole : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        semantics: SemanticsPropertyReceiver
    ) { semantics.role = Role.Button }
}
