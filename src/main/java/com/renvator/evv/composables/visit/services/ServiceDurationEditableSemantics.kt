/*
 * Semantics lambda that sets no properties and leaves the receiver unchanged.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object ServiceDurationEditableSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        semantics: SemanticsPropertyReceiver
    ) { }
}
