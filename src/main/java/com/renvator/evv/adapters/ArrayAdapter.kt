/*
 * Wraps the platform ArrayAdapter for list rows and dropdown rows. When a formatter is given, each
 * row's text is replaced with formatter(item, context) after the platform has created or reused
 * and filled the view. Without one, the adapter behaves exactly like the platform adapter.
 */
package com.renvator.evv.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class ArrayAdapter<T>(
        context:Context,
        items:List<T>,
        layoutId:Int = android.R.layout.simple_list_item_1,
        private val textViewResourceId:Int = android.R.id.text1,
        private val formatter:(
                (T,Context)->CharSequence
        )? = null
) : android.widget.ArrayAdapter<T>(
        context,
        layoutId,
        textViewResourceId,
        items
) {

    override fun getView(
            position:Int,
            convertView:View?,
            parent:ViewGroup
    ):View {
        val res = super.getView(
                position,
                convertView,
                parent
        )
        // Needs a TextView with textViewResourceId in the layout and a non-null item at position.
        if (formatter!=null) res.findViewById<TextView>(textViewResourceId).text = formatter.invoke(getItem(position)!!,context)
        return res
    }

    override fun getDropDownView(
            position:Int,
            convertView:View?,
            parent:ViewGroup
    ):View {
        val res = super.getDropDownView(
                position,
                convertView,
                parent
        )
        // Same rewrite for the dropdown list, so open and closed spinner rows match.
        if (formatter!=null) res.findViewById<TextView>(textViewResourceId).text = formatter.invoke(getItem(position)!!,context)
        return res
    }

}
