/*
 * Base for the row holders of BaseViewHolderListAdapter, which creates one per new row view and
 * sets item before calling bind.
 */
package com.renvator.core.kotlin.presentation

import android.view.View

/**
 * Holds the views of one list row. The adapter sets [item] before each bind.
 */
abstract class ViewHolder(val view: View) {
    var item: Any? = null

    abstract fun bind(position: Int)
}
