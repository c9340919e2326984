/*
 * Semantics lambda that exposes Compose test tags as Android resource ids, so tools such as UI
 * Automator can find tagged nodes beneath it.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTagsAsResourceId

/**
 * Opt-in is required because testTagsAsResourceId is marked experimental in Compose UI.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal object ServiceEditableSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        semantics: SemanticsPropertyReceiver
    ) { semantics.testTagsAsResourceId = true }
}
