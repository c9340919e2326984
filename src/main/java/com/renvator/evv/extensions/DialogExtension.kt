package com.renvator.evv.extensions

import androidx.appcompat.app.AlertDialog
import com.renvator.evv.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shows the [AlertDialog] and waits for the user interaction.
 * @param positiveText the positive option text.
 * @param onPositiveClick the function used as the positive option result.
 * @param negativeText the negative option text.
 * @param onNegativeClick the function called when the negative option is clicked. If this is null, no negative
 * button is shown.
 * @return the positive result, or null when the dialog is cancelled or the negative option is clicked.
 */
public suspend fun <T> AlertDialog.awaitResult(
        positiveText: String? = null,
        negativeText: String? = null,
        onPositiveClick: () -> T,
        onNegativeClick: (() -> Unit)? = null
): T? {
    // The dialog's listeners resume the same continuation, so each path below must resume it at
    // most once.
    return suspendCoroutine { continuation ->
        this.setButton(
                AlertDialog.BUTTON_POSITIVE,
                positiveText ?: this.context.getString(R.string.action_ok)
        ) { dialog, _ ->
            dialog.dismiss()
            // dismiss() does not fire the cancel listener, so a click resumes the continuation
            // only once.
            continuation.resume(onPositiveClick.invoke())
        }

        // Without a negative callback no negative button is added. Back or an outside touch still
        // resumes with null through the cancel listener.
        if (onNegativeClick != null) {
            this.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    negativeText ?: this.context.getString(R.string.action_cancel)
            ) { dialog, _ ->
                dialog.dismiss()
                onNegativeClick.invoke()
                continuation.resume(null)
            }
        }

        this.setOnCancelListener {
            continuation.resume(null)
        }

        this.show()
    }
}
