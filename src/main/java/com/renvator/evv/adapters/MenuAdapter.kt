/*
 * Shows Menu entries in a RecyclerView on top of BaseRecyclerAdapter, which holds the items. Each
 * VH is created with its adapter so it can reach the listener. It binds one Menu at a time and
 * reports taps and switch changes with the bound item.
 */
package com.renvator.evv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.evv.R
import com.renvator.evv.models.Menu
import com.renvator.evv.models.MenuType

/**
 * Rows of the side menu: icon and title, plus a switch on MenuType.TOGGLE rows. A tap on a row
 * goes to onClick with the row view; turning a row's switch goes to onCheckedChanged.
 */
class MenuAdapter(private val listener: Listener) : BaseRecyclerAdapter<Menu, MenuAdapter.VH>() {

    interface Listener {
        fun onClick(view: View, item: Menu)
        fun onCheckedChanged(item: Menu, checked: Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Passing the adapter lets VH read the private listener.
        return VH(this, parent)
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        // Calling super keeps the base class's auto load working.
        super.onBindViewHolder(viewHolder, position)
        viewHolder.bind(get(position))
    }

    class VH(prototype: MenuAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_menu)) {
        /**
         * Set by every bind, so a tap on a recycled row reports the Menu it shows now.
         */
        private lateinit var item: Menu
        private val listener = prototype.listener
        private val imageIcon: ImageView = itemView.findViewById(R.id.menu_icon)
        private val textTitle: TextView = itemView.findViewById(R.id.menu_title)
        private val toggle: Switch = itemView.findViewById(R.id.toggle)

        init {
            // Set once per holder; the listener reads item when the row is tapped, not when the
            // listener is set.
            itemView.setOnClickListener {
                listener.onClick(it, item)
            }
        }

        fun bind(item: Menu) {
            this.item = item
            textTitle.setText(item.title)
            // An icon of 0 takes the else branch, which shows no image.
            if (item.icon != 0) {
                imageIcon.setImageResource(item.icon)
                imageIcon.visibility = View.VISIBLE
            } else {
                // The image is cleared so a recycled row does not keep the previous icon, and
                // INVISIBLE keeps its space so titles stay aligned.
                imageIcon.setImageDrawable(null)
                imageIcon.visibility = View.INVISIBLE
            }
            // The listener is detached while the initial state is set, so binding reports nothing.
            toggle.setOnCheckedChangeListener(null)
            if (item.type == MenuType.TOGGLE) {
                toggle.visibility = View.VISIBLE
                toggle.isChecked = item.checked
                // The new listener captures the item from this bind.
                toggle.setOnCheckedChangeListener { _, checked ->
                    listener.onCheckedChanged(item, checked)
                }
            } else {
                toggle.visibility = View.GONE
            }
        }
    }
}
