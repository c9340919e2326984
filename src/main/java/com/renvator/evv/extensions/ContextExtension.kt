package com.renvator.evv.extensions

import android.content.Context
import android.content.ContextWrapper
import android.app.Activity
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Returns this context if it is an [AppCompatActivity], otherwise the base context of a ContextWrapper, or null.
 */
val Context.context: Context? get() {
    var context = this
    if(context !is AppCompatActivity)
        // Unwraps only one level: a wrapper around another wrapper returns the inner wrapper, not
        // an activity. A context that is not a wrapper gives null.
        context = (context as? ContextWrapper)?.baseContext ?: return null
    return context
}

/**
 * Gets the nearest [AppCompatActivity] of the current context recursively.
 * Parent of the context is ContextWrapper; if the context is not ContextWrapper, it returns null.
 */
fun Context.getActivity(): AppCompatActivity? =
        when (this) {
            is AppCompatActivity -> this
            is ContextWrapper -> this.baseContext.getActivity()
            else -> null
        }

/**
 * Hides the soft keyboard shown for the focused view of [activity]; without one it does nothing.
 */
fun Activity?.hideKeyboard(activity: Activity?) {
    if (activity == null) return
    val view = activity.currentFocus ?: activity.window?.decorView ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
