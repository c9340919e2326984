/*
 * Shows alert dialogs as DialogFragments and drops a repeat of the same message that comes too
 * soon after the last one shown. The one-button path, with an optional second button that only
 * closes the dialog, builds a MessageDialog; showWithOptions builds a MessageDialogTwoOptions with
 * a positive button plus a negative or neutral one and a dismiss callback. Texts, resource ids and
 * flags travel in the fragment arguments, while listeners and callbacks live only in constructor
 * fields. Before showing, both paths consult the same shared time and text fields: the first call
 * always shows, and a later identical message waits 2 seconds, or 100 ms with forceDisplay.
 */
package com.renvator.evv.utils

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.renvator.evv.R
import java.util.Calendar

object MessageBox {
    /**
     * Time the last dialog was actually shown. It stays null until the first one, and that null is
     * what lets the first call skip the repeat check.
     */
    private var lastMessageTime: Calendar? = null
    /**
     * Text of the last shown non-null message. It starts as an empty string and is never set back
     * to null, so a null message never matches it and always passes the check.
     */
    private var lastMessageShown: String? = ""

    /**
     * Listeners live only in this instance, not in the arguments Bundle, so a copy recreated by
     * the fragment manager gets the null defaults; one that had a listener closes itself.
     */
    class MessageDialog(private val positiveOnClickListener: DialogInterface.OnClickListener? = null) : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Only a restored copy has a non-null savedInstanceState. A copy without a listener
            // stays open, since its title, message and button texts all come back from the
            // arguments.
            if (savedInstanceState != null && requireArguments().getBoolean(HAS_LISTENER_KEY)) dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString(TITLE_KEY))
                .setMessage(requireArguments().getString(MESSAGE_KEY))
                .setPositiveButton(requireArguments().getInt(POSITIVE_TEXT_KEY), positiveOnClickListener)
                .apply {
                    // The negative button appears only when newInstance stored a text. It has no
                    // listener, so pressing it just closes the dialog.
                    requireArguments().getString(NEGATIVE_TEXT_KEY)?.let {
                        setNegativeButton(it, null)
                    }
                }
                .create()

        companion object {
            const val TITLE_KEY = "title"
            const val MESSAGE_KEY = "message"
            const val POSITIVE_TEXT_KEY = "positiveTextId"
            const val NEGATIVE_TEXT_KEY = "negativeTextId"
            const val HAS_LISTENER_KEY = "hasListener"

            fun newInstance(title: String?,
                            message: String?,
                            positiveTextId: Int = android.R.string.ok,
                            positiveOnClickListener: DialogInterface.OnClickListener? = null,
                            negativeText: String? = null, cancellable: Boolean = true) =
                MessageDialog(positiveOnClickListener).apply {
                    // isCancelable belongs to DialogFragment; false stops the back button and
                    // outside taps from closing the dialog.
                    this.isCancelable = cancellable
                    arguments = Bundle().apply {
                        putString(TITLE_KEY, title)
                        putString(MESSAGE_KEY, message)
                        putInt(POSITIVE_TEXT_KEY, positiveTextId)
                        // Only whether a listener exists is saved, because the listener object
                        // cannot go into the Bundle; onCreate reads this flag after recreation.
                        putBoolean(HAS_LISTENER_KEY, positiveOnClickListener != null)
                        // Without a negative text the key stays unset, so onCreateDialog reads
                        // null and adds no second button.
                        negativeText?.let {
                            putString(NEGATIVE_TEXT_KEY, negativeText)
                        }
                    }
                }
        }
    }

    class MessageDialogTwoOptions(private val positiveOnClickListener: DialogInterface.OnClickListener? = null,
                                  private val alternativeOnClickListener: DialogInterface.OnClickListener? = null,
                                  private val onDismiss: () -> Unit = {}
    ) : DialogFragment() {
        // A copy recreated by the fragment manager has lost its actions, so it closes itself.
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) dismiss()
        }

        // onDismiss runs when the dialog closes, after either button is pressed or the dialog is
        // cancelled. DialogFragment keeps the dialog's own dismiss listener for itself.
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            onDismiss.invoke()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString(TITLE_KEY))
                .setMessage(requireArguments().getString(MESSAGE_KEY))
                .apply { // The alternative button is added before the positive one.
                    val alternativeTextId = requireArguments().getInt(ALTERNATIVE_TEXT_KEY)
                    // True puts the alternative action on the negative button and false puts it on
                    // the neutral one.
                    if (requireArguments().getBoolean(ALTERNATIVE_TYPE))
                        setNegativeButton(alternativeTextId, alternativeOnClickListener)
                    else
                        setNeutralButton(alternativeTextId, alternativeOnClickListener)
                }
                .setPositiveButton(requireArguments().getInt(POSITIVE_TEXT_KEY), positiveOnClickListener)
                .create()

        companion object {
            const val TITLE_KEY = "title"
            const val MESSAGE_KEY = "message"
            const val ALTERNATIVE_TEXT_KEY = "alternativeTextId"
            const val ALTERNATIVE_TYPE = "alternativeType"
            const val POSITIVE_TEXT_KEY = "positiveTextId"

            // alternativeIsNegative has no default, so every caller must pass it.
            // negativeOnClickListener becomes the alternative button's listener whichever slot it
            // lands in.
            fun newInstance(title: String?,
                            message: String?,
                            positiveTextId: Int = android.R.string.ok,
                            positiveOnClickListener: DialogInterface.OnClickListener? = null,
                            alternativeTextId: Int = android.R.string.cancel,
                            negativeOnClickListener: DialogInterface.OnClickListener? = null,
                            cancellable: Boolean = true, alternativeIsNegative: Boolean,
                            onDismiss: () -> Unit = {}) =
                MessageDialogTwoOptions(positiveOnClickListener, negativeOnClickListener, onDismiss).apply {
                    this.isCancelable = cancellable

                    arguments = Bundle().apply {
                        putString(TITLE_KEY, title)
                        putString(MESSAGE_KEY, message)
                        putInt(POSITIVE_TEXT_KEY, positiveTextId)
                        putInt(ALTERNATIVE_TEXT_KEY, alternativeTextId)
                        putBoolean(ALTERNATIVE_TYPE, alternativeIsNegative)
                    }
                }
        }
    }

    /**
     * The dialog is built up front but reaches the fragment manager only if the repeat check lets
     * it through. A null positiveTextId falls back to the platform OK string.
     */
    fun show(activity: FragmentActivity, message: String?, title: String? = null,
             positiveTextId: Int? = null,
             positiveOnClickListener: DialogInterface.OnClickListener? = null,
             negativeText: String? = null, cancellable: Boolean = true,
             forceDisplay: Boolean = false) {
        val dialog = MessageDialog.newInstance(title, message, positiveTextId ?: android.R.string.ok,
            positiveOnClickListener, negativeText, cancellable)
        // With no timestamp yet, the dialog shows unconditionally and records time and text; every
        // later call goes through adjustLastTimeMessageTimeStamp.
        lastMessageTime?.let{
            adjustLastTimeMessageTimeStamp(message, forceDisplay) {
                dialog.show(activity.supportFragmentManager, null)
            }
        } ?: kotlin.run {
            setLastTimeMessageTimeStamp(message)
            dialog.show(activity.supportFragmentManager, null)
        }
    }

    /**
     * Works like show except the title defaults to the app's confirm title string, and this
     * variant takes a non-null title.
     */
    fun showConfirm(activity: FragmentActivity, message: String?, title: String = activity.getString(
        R.string.alert_title_confirm
    ),
             positiveTextId: Int? = null,
             positiveOnClickListener: DialogInterface.OnClickListener? = null,
             negativeText: String? = null, cancellable: Boolean = true, forceDisplay: Boolean = false) {
        show(activity, message, title, positiveTextId, positiveOnClickListener, negativeText, cancellable, forceDisplay)
    }

    /**
     * Works like show with the error title string as the default.
     */
    fun showError(activity: FragmentActivity, message: String?, title: String? = activity.getString(
        R.string.alert_title_error
    ),
                  positiveTextId: Int? = null,
                  positiveOnClickListener: DialogInterface.OnClickListener? = null,
                  negativeText: String? = null, cancellable: Boolean = true,
                  forceDisplay: Boolean = false) {
        show(activity, message, title, positiveTextId, positiveOnClickListener, negativeText, cancellable, forceDisplay)
    }

    fun showWarning(activity: FragmentActivity, message: String?, title: String? = activity.getString(
        R.string.alert_title_warning
    ),
                    positiveTextId: Int? = null,
                    positiveOnClickListener: DialogInterface.OnClickListener? = null,
                    negativeText: String? = null, cancellable: Boolean = true,
                    forceDisplay: Boolean = false) {
        show(activity, message, title, positiveTextId, positiveOnClickListener, negativeText, cancellable, forceDisplay)
    }

    fun showWithOptions(activity: FragmentActivity, message: String?, title: String? = null,
             positiveTextId: Int? = null,
             positiveOnClickListener: DialogInterface.OnClickListener? = null,
                        alternativeTextId: Int? = null,
                        alternativeOnClickListener: DialogInterface.OnClickListener? = null,
                        cancellable: Boolean = true, forceDisplay: Boolean = false,
                        alternativeIsNegative: Boolean = true, onDismiss: () -> Unit = {}) {
        // Unlike show, missing button texts fall back to the app's own action_ok and action_cancel
        // resources, not the platform strings.
        val dialog = MessageDialogTwoOptions.newInstance(title, message, positiveTextId ?: R.string.action_ok,
            positiveOnClickListener,
            alternativeTextId ?: R.string.action_cancel,
            alternativeOnClickListener, cancellable,
            alternativeIsNegative, onDismiss)

        // Uses the same stored time and text as show, so a message shown by either one holds back
        // an identical one from the other inside the window.
        lastMessageTime?.let {
            adjustLastTimeMessageTimeStamp(message, forceDisplay) {
                dialog.show(activity.supportFragmentManager, null)
            }
        } ?: kotlin.run {
            setLastTimeMessageTimeStamp(message)
            dialog.show(activity.supportFragmentManager, null)
        }
    }

    private fun setLastTimeMessageTimeStamp(message: String?) {
        lastMessageTime = Calendar.getInstance()
        message?.let {
            lastMessageShown = it
        }
    }

    /**
     * Runs displayDialogAction, and updates the stored time and text, only when the message
     * differs from the last shown one or the window has passed. A skipped call leaves the stored
     * time unchanged, so the window counts from the last dialog actually shown. Precondition:
     * lastMessageTime is set, since both callers reach this only inside lastMessageTime?.let.
     */
    private fun adjustLastTimeMessageTimeStamp(
        message: String?, forceDisplay: Boolean,
        displayDialogAction: () -> Unit
    ) {
        val now = Calendar.getInstance()
        // The stored time is cloned so that adding the window does not move lastMessageTime
        // itself. Example: the same text was shown at t = 0 ms and is requested again at 1500 ms;
        // the limit of 2000 ms is not before now, so it is skipped. With forceDisplay the limit is
        // 100 ms, so it shows.
        if (lastMessageShown != message || (lastMessageTime!!.clone() as Calendar).apply {
                if(forceDisplay)
                    add(Calendar.MILLISECOND, 100)
                else
                    add(Calendar.SECOND, 2)
            }.before(now)) {
            message?.let {
                lastMessageShown = it
            }
            lastMessageTime = now
            displayDialogAction()
        }
    }
}
