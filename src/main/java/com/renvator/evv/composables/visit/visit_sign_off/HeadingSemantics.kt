/*
 * Implements a semantics lambda that marks a node as a heading for accessibility navigation.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

internal class HeadingSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
