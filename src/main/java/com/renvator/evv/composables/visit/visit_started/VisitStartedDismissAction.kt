/*
 * Returns a callback that shows the services list again, then dismisses the dialog with its
 * animation, without saving anything.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.runtime.MutableState
import com.renvator.evv.composables.common.AnimatedTransitionDialogHelper

@Suppress("FunctionName")
internal fun VisitStartedDismissAction(
    dialogHelper: AnimatedTransitionDialogHelper,
    servicesAreVisible: MutableState<Boolean>
) = {
    servicesAreVisible.value = true
    dialogHelper.triggerAnimatedDismiss()
    Unit
}
