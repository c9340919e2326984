/*
 * Writes an end date's string form into a text view, or clears the view to empty text when given
 * null.
 */
package com.renvator.evv.fragments

import android.widget.TextView

import com.renvator.evv.viewmodels.NewVisitViewModel

class EndDateTextUpdater(
    private val textEndDate: TextView
) : Function1<NewVisitViewModel.VisitDate?, Unit> {
    override fun invoke(it: NewVisitViewModel.VisitDate?) {
        when (it) {
            null -> textEndDate.text = ""
            else -> textEndDate.text = it.toString()
        }
    }
}
