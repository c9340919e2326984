/*
 * Shows a list of Validation entries, each row with its id, its message and an icon marking it as
 * an error or a warning. Rows are created by inflating the item layout into VH, and each bind
 * first runs the base adapter's binding, then fills the row from the item at that position.
 */
package com.renvator.evv.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.renvator.core.kotlin.inflater
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.evv.R
import com.renvator.evv.models.Validation

class ValidationAdapter : BaseRecyclerAdapter<Validation, ValidationAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(parent)

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        viewHolder.bind(get(position))
    }

    /**
     * The row layout is inflated with attachToRoot set to false, because RecyclerView attaches the
     * view itself.
     */
    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.context.inflater.inflate(R.layout.item_validation, parent, false)
    ) {

        private val textId = itemView.findViewById<TextView>(R.id.txtId)
        private val textMessage = itemView.findViewById<TextView>(R.id.txtMessage)
        private val ivErrorType = itemView.findViewById<ImageView>(R.id.ivErrorType)
        private val context = parent.context
        private var item: Validation? = null

        fun bind(item: Validation) {
            this.item = item
            textId.text = item.id
            textMessage.text = item.message
            // isError selects the error icon, and every other validation gets the warning icon.
            // The icon is set as the image view's background, not its source image.
            if (item.isError) {
                ivErrorType.background = AppCompatResources.getDrawable(context, R.drawable.ic_error)
            } else {
                ivErrorType.background = AppCompatResources.getDrawable(context, R.drawable.ic_warning)
            }
        }
    }
}
