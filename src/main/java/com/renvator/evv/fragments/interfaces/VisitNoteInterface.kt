/*
 * Callbacks that set the location and variance reason note texts.
 */
package com.renvator.evv.fragments.interfaces

interface VisitNoteInterface {
    fun setLocationNoteText(message: String?)
    fun setVarianceReasonNoteText(message: String?)
}
