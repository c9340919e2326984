/*
 * Runs a full-width dialog's enter and exit animations off one MutableTransitionState, and tells
 * the caller to dismiss only after the exit has finished. The helper passed to the content only
 * sets the state's target to false. AnimatedVisibility turns that change into the exit animation.
 * Once the transition settles hidden, a LaunchedEffect calls the latest onDismissRequest.
 */
package com.renvator.evv.composables.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A full-screen dialog whose content slides in from the bottom when it opens. Dismissing it (back
 * press, or [AnimatedTransitionDialogHelper.triggerAnimatedDismiss] from the content) first plays
 * the exit animation and then calls [onDismissRequest].
 */
@Composable
fun AnimatedTransitionDialog(
    onDismissRequest: () -> Unit,
    content: @Composable (AnimatedTransitionDialogHelper) -> Unit
) {
    // Starting at false with the target at true makes AnimatedVisibility play the enter animation
    // on first composition. remember keeps this one instance, so the helper and the dismiss check
    // share it.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    val helper = remember { AnimatedTransitionDialogHelper(visibleState) }
    // The effect below is keyed on Unit and never restarts, so this gives it whichever
    // onDismissRequest was passed most recently.
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)

    // The exit animation has run to its end: now the caller may take the dialog away.
    if (visibleState.isIdle && !visibleState.currentState && !visibleState.targetState) {
        // At the start currentState is also false, but targetState is true, so this runs only
        // after an exit has settled.
        LaunchedEffect(Unit) {
            currentOnDismissRequest()
        }
    }

    // Back presses arrive here and go through the helper, so the exit animation plays before the
    // caller is told. usePlatformDefaultWidth false lets the content span the window.
    Dialog(
        onDismissRequest = { helper.triggerAnimatedDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The offset lambdas receive the content's full height, so it enters from, and leaves to,
        // one full height below its place.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
        ) {
            content(helper)
        }
    }
}

/**
 * Handed to the content of an [AnimatedTransitionDialog], so the content can close the dialog
 * with its exit animation.
 */
class AnimatedTransitionDialogHelper(private val visibleState: MutableTransitionState<Boolean>) {

    /** Starts the exit animation; the dialog's onDismissRequest runs when it has finished. */
    fun triggerAnimatedDismiss() {
        visibleState.targetState = false
    }
}
