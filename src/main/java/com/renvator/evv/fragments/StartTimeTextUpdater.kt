/*
 * Writes a start time's string form into its text view, or clears the view to empty text when the
 * time is null.
 */
package com.renvator.evv.fragments

import android.widget.TextView

import com.renvator.evv.viewmodels.NewVisitViewModel

class StartTimeTextUpdater(
    private val textStartTime: TextView
) : Function1<NewVisitViewModel.VisitTime?, Unit> {
    override fun invoke(it: NewVisitViewModel.VisitTime?) {
        when (it) {
            null -> textStartTime.text = ""
            else -> textStartTime.text = it.toString()
        }
    }
}
