/*
 * Semantics block that sets no properties, applied to the add-task row's text.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object EmptySemantics: (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
    }
}
