package com.renvator.evv.extensions

import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity

/**
 * Returns this context if it is an [AppCompatActivity], otherwise the base context of a ContextWrapper, or null.
 */
fun Context.getContext(): Context? {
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
