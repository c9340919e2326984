/*
 * View helpers for inflating layouts, hiding the soft keyboard and sliding a view sideways. The
 * Fragment and View forms of closeKeyboard both end in the Context form.
 */
package com.renvator.core.kotlin

import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Inflates [layoutId] with this group as parent; with [attachToRoot] the layout is added to this
 * group and the group itself is returned.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

val Context.inflater: LayoutInflater
    get() = LayoutInflater.from(this)

/**
 * The inflater property's getter already compiles to getInflater(Context) on the JVM, so this
 * function needs another name.
 */
@JvmName("inflaterOf")
fun getInflater(context: Context): LayoutInflater = LayoutInflater.from(context)

/**
 * Hides the soft keyboard shown for the window of [view]; a null view does nothing.
 */
fun Context.closeKeyboard(view: View?) {
    // A view that is not attached to a window has no token, so there is nothing to hide.
    val token = view?.windowToken ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(token, 0)
}

/**
 * A fragment that is not attached to a context does nothing.
 */
fun Fragment.closeKeyboard(view: View?) {
    context?.closeKeyboard(view)
}

fun View.closeKeyboard() {
    context.closeKeyboard(this)
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Slides [view] horizontally from [from] to [to] pixels in [duration] milliseconds.
 */
fun translateX(view: View, from: Float, to: Float, duration: Long) {
    ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to).apply {
        this.duration = duration
        // start() returns at once, and the view keeps the final offset when the animation ends.
        start()
    }
}
