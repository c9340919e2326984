/*
 * Lists care recipients in pages and reports a tapped one to an ItemListener. Each page is
 * requested from Cloud2.searchRecipients with the current user's role and the adapter's keyword,
 * and the holder forwards clicks with the Patient it last bound.
 */
package com.renvator.evv.adapters

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Patient
import com.renvator.evv.utils.UiTypeHelper

class PatientAdapter(private val listener: ItemListener) : BaseRecyclerAdapter<Patient, PatientAdapter.VH>() {
    
    init {
        enableAutoLoad(true)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(this, parent)
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        viewHolder.bind(get(position))
    }
    
    override suspend fun realizeItems(page: Int): List<Patient> {
        // Without an attached context nothing is fetched and the page comes back empty.
        val context = context ?: return emptyList()
        val userType = UiTypeHelper.getCurrentRole(context)
        // The page number is shifted down by one, so page 1 asks for index 0.
        return Cloud2.searchRecipients(context, userType, page - 1, keyword)
    }
    
    class VH(prototype: PatientAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_patient)) {
        private lateinit var item: Patient
        private val listener = prototype.listener
        private val textName: TextView = itemView.findViewById(R.id.textName)
        
        init {
            // The listener gets the item set by the latest bind, so a recycled row reports the
            // patient it currently shows.
            itemView.setOnClickListener {
                listener.onClick(item)
            }
        }
        
        fun bind(item: Patient) {
            this.item = item
            textName.text = item.fullName
        }
    }
    
    interface ItemListener {
        fun onClick(item: Patient)
    }
    
}
