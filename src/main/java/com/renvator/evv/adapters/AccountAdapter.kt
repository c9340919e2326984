/*
 * Lists the user's providers, loading them once from the backend through realizeItems and
 * reporting the count to the Listener. Each row shows the provider name and a logo that Glide
 * loads from the provider logo endpoint with a bearer-token header. It also shows an Accept
 * button, hidden once the provider has an acceptance timestamp. Tapping Accept passes the bound
 * provider to the listener. setAccountEnabled then stamps that provider with the current date,
 * which hides its button when the row is redrawn.
 */
package com.renvator.evv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Provider
import java.util.Date

/**
 * The adapter for the providers of the user
 */
class AccountAdapter(private val listener: AccountAdapter.Listener) : BaseRecyclerAdapter<Provider, AccountAdapter.VH>() {

    /**
     * Takes context and listener from the adapter; context is force-unwrapped, so the adapter must
     * have a context when holders are created.
     */
    class VH(prototype: AccountAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_account, false)) {

        private lateinit var item: Provider
        private val textFullName = itemView.findViewById<TextView>(R.id.textName)
        private val imageAvatar = itemView.findViewById<ImageView>(R.id.imageAvatar)
        private val buttonAccept = itemView.findViewById<Button>(R.id.button_accept)
        private val context = prototype.context!!
        private val listener = prototype.listener
        /**
         * Reads item at click time, so it reports whichever provider was bound last to this
         * recycled row.
         */
        private val onClickListener = View.OnClickListener { listener.onAcceptProvider(item) }

        init {
            buttonAccept.setOnClickListener(onClickListener)
        }

        /**
         * True hides the button with GONE, so it takes no space; false shows it.
         */
        private fun disableAcceptButton(allowToDisable: Boolean) {
            if (allowToDisable) buttonAccept.visibility = View.GONE
            else buttonAccept.visibility = View.VISIBLE
        }

        fun bind(item: Provider) {
            this.item = item

            textFullName.text = item.name
            disableAcceptButton(item.acceptanceTimestamp != null)

            val accessToken = AccountManager.shared(context).accessToken

            // The token is read on each bind, so every logo request uses the token current at that
            // moment; the URL is host + "/providers/download/logo/" + id.
            val url = GlideUrl(Configuration.currentEnvironment.host + "/providers/download/logo/" + item.id, LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + accessToken?.token)
                    .build())

            Glide.with(context).load(url).into(imageAvatar)
        }
    }

    interface Listener {
        fun onAcceptProvider(account: Provider)
        fun onProviderSizeChange(size: Int)
    }

    /**
     * Only page 1 queries the backend; any later page yields an empty list.
     */
    override suspend fun realizeItems(page: Int): List<Provider> {
        if (page != 1) {
            return emptyList()
        }

        val providers = Cloud2.getProviders(context!!) //context is expected to be not null while executing this method

        // An empty result reports 0; otherwise the size is reported, so both branches pass
        // providers.size.
        if (providers.isEmpty()) {
            listener.onProviderSizeChange(0)
        }else{
            listener.onProviderSizeChange(providers.size)
        }
        return providers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(this, parent)

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        viewHolder.bind(get(position))
    }

    /**
     * Matches by id and ignores unknown providers; the copy gets the current time as
     * acceptanceTimestamp, then every row is redrawn.
     */
    fun setAccountEnabled(account: Provider) {
        val pos = indexOfFirst { it.id == account.id }
        if (pos != -1) {
            replace(pos, account.copy(acceptanceTimestamp = Date()))
            notifyDataSetChanged()
        }
    }
}
