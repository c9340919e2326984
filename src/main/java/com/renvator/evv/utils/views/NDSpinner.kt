/*
 * Keeps the listener both as the normal selection listener and in its own field. setSelection(Int)
 * calls it directly only when the position does not change.
 */
package com.renvator.evv.utils.views

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner whose "unchanged allowed" listener also hears a selection of the item already
 * selected, which Spinner itself does not report.
 */
class NDSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    private var unchangedAllowedListener: AdapterView.OnItemSelectedListener? = null

    fun setOnItemSelectedUnchangedAllowedListener(listener: AdapterView.OnItemSelectedListener?) {
        onItemSelectedListener = listener
        unchangedAllowedListener = listener
    }

    override fun setSelection(position: Int) {
        // Read before super changes the selection. Spinner already reports a changed position, so
        // calling the listener here too would report it twice.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            unchangedAllowedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
