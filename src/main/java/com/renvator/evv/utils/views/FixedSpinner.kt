package com.renvator.evv.utils.views

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that also reports re-selection of the position already selected.
 */
class FixedSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    var listener: AdapterView.OnItemSelectedListener? = null

    override fun setSelection(position: Int) {
        // Must be read before super.setSelection, which updates selectedItemPosition.
        val sameSelected = selectedItemPosition == position
        super.setSelection(position)

        if (listener != null && sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            listener!!.onItemSelected(null, null, position, 0)
        }
    }

    override fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener?) {
        super.setOnItemSelectedListener(listener)
        // Kept so setSelection can call it directly. Passing null stops the manual calls.
        this.listener = listener
    }

}
