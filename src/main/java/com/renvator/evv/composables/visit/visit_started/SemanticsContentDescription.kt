package com.renvator.evv.composables.visit.visit_started

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Semantics block that gives an element a fixed content description, captured at construction;
 * different text needs a new instance.
 */
internal class SemanticsContentDescription(private val contentText: String) :
    (SemanticsPropertyReceiver) -> Unit {
    /**
     * Invoked when the lambda expression is called with a given [SemanticsPropertyReceiver].
     * Sets the `contentDescription` property of the provided [SemanticsPropertyReceiver]
     * to the stored `contentText`, making the UI element accessible for screen readers.
     *
     * @param receiver The [SemanticsPropertyReceiver] on which the semantics properties are set.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = contentText
    }
}
