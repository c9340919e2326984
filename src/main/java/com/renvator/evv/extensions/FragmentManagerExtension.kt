/*
 * True only when no fragment is registered under the given tag.
 */
package com.renvator.evv.extensions

import androidx.fragment.app.FragmentManager

fun FragmentManager.shouldDisplay(tag: String): Boolean {
    return findFragmentByTag(tag) == null
}
