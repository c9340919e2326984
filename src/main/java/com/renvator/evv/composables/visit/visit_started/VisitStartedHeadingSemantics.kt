/*
 * Semantics block that marks a node as a heading for accessibility navigation.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

val VisitStartedHeadingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }
