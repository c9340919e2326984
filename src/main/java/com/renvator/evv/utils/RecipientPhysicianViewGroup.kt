/*
 * A composite view for one recipient entry in a list. It holds a recipient chip group, a physician
 * chip group that starts hidden, a prior-authorization search view, a delete button and an order
 * label. Choosing a recipient forwards its id to the physician group and the search view.
 * setRecipientPhysicianViewModel must run before deleteCall. It sets the shared view model,
 * registers viewId with it and starts observers that relabel this entry whenever the provider or
 * the recipient list changes. The context must be a LifecycleOwner.
 */
package com.renvator.evv.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.renvator.core.kotlin.inflate
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.views.SearchPriorAuthorizationView
import com.renvator.evv.viewmodels.NewVisitViewModel
import com.renvator.evv.viewmodels.SearchRecipientPhysicianViewModel

class RecipientPhysicianViewGroup(
    context: Context,
    attrs: AttributeSet?,
    val viewId: Int
) : FrameLayout(context, attrs, viewId) {

    val recipientChipGroup: RecipientOrPhysicianChipGroup
    val physicianChipGroup: RecipientOrPhysicianChipGroup
    val buttonDelete: ImageButton
    private val tvRecipientOrder: TextView
    val searchPriorAuthorizationView: SearchPriorAuthorizationView

    /**
     * Set only by setRecipientPhysicianViewModel; reading it earlier, as deleteCall does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var searchViewModel: SearchRecipientPhysicianViewModel
    private var newVisitViewModel: NewVisitViewModel? = null

    init {
        val view = inflate(R.layout.layout_app_two_chip_group, true)
        recipientChipGroup = view.findViewById(R.id.chip_group_recipient)
        physicianChipGroup = view.findViewById(R.id.chip_group_physician)
        buttonDelete = view.findViewById(R.id.buttonDelete)
        tvRecipientOrder = view.findViewById(R.id.tvRecipientOrder)
        searchPriorAuthorizationView = view.findViewById(R.id.searchPriorAuthorizationView)
        recipientChipGroup.apply {
            maximumOfItemsSelected = 1
            type = RecipientOrPhysicianChipGroup.TYPE_RECIPIENT
            // A selected recipient id scopes the physician choices and the prior-authorization
            // search to that recipient.
            setOnSelectRecipientListener { id ->
                this@RecipientPhysicianViewGroup.setRecipientId(id)
            }
        }
        physicianChipGroup.apply {
            hint = context.resources.getString(R.string.text_select_physician)
            maximumOfItemsSelected = 1
            type = RecipientOrPhysicianChipGroup.TYPE_PHYSICIAN
            // Starts hidden, and no code in this class makes it visible again.
            setVisibility(android.view.View.GONE)
        }
    }

    fun setRecipientPhysicianViewModel(viewModel: SearchRecipientPhysicianViewModel) {
        recipientChipGroup.setRecipientPhysicianViewModel(viewModel)
        physicianChipGroup.setRecipientPhysicianViewModel(viewModel)
        searchPriorAuthorizationView.setRecipientPhysicianViewModel(viewModel)
        searchViewModel = viewModel
        // Registers this entry so that the model's getSize and getIndexOf count it when the labels
        // are built.
        viewModel.addViewWith(viewId)
        setProviderAndPayerObserver()
    }

    fun setNewVisitViewModel(newVisitModel: NewVisitViewModel) {
        this.newVisitViewModel = newVisitModel
        searchPriorAuthorizationView.setNewVisitViewModel(newVisitModel)
    }

    private fun setProviderAndPayerObserver() {
        // The reset gives recipientsChanged a non-null value, which the !! in deleteCall depends
        // on.
        searchViewModel.recipientsChanged.value = false
        // The cast throws ClassCastException if the view was inflated with a context that is not a
        // LifecycleOwner.
        searchViewModel.providerId.observe(context as LifecycleOwner) {
            val currentSkin = Settings.shared(context).currentSkin
            val skinJson = Cloud2.getSkinJson(context, currentSkin)
            recipientChipGroup.hint = skinJson?.recipientSelectRequired
            buttonDelete.contentDescription = skinJson?.recipientDeleteVoiceover
            // With at most one entry, the label is the account's recipient terminology, or the
            // skin's recipient word if that is null. With more entries, it is the skin word
            // followed by this entry's value from getIndexOf.
            tvRecipientOrder.text = if (searchViewModel.getSize() <= 1) {
                AccountManager.shared(context).recipientTerminology() ?: "${skinJson?.recipient}"
            } else {
                "${skinJson?.recipient} ${searchViewModel.getIndexOf(viewId)}"
            }
        }
        searchViewModel.recipientsChanged.observe(context as LifecycleOwner) {
            val currentSkin = Settings.shared(context).currentSkin
            val skinJson = Cloud2.getSkinJson(context, currentSkin)
            recipientChipGroup.hint = skinJson?.recipientSelectRequired
            buttonDelete.contentDescription = skinJson?.recipientDeleteVoiceover
            // With a skin, only a size of zero or less shows the bare word, so even a single entry
            // is numbered here, unlike in the providerId observer.
            if (currentSkin != null){
                if (searchViewModel.getSize() <= 0) {
                    tvRecipientOrder.text = "${skinJson?.recipient}"
                } else {
                    tvRecipientOrder.text =
                        "${skinJson?.recipient} ${searchViewModel.getIndexOf(viewId)}"
                }
            }
            else{
                // Without a skin, the bare word appears only for a negative size, so a size of
                // zero or more gets the index appended.
                if (searchViewModel.getSize() < 0) {
                    tvRecipientOrder.text = "${skinJson?.recipient}"
                } else {
                    tvRecipientOrder.text =
                        "${skinJson?.recipient} ${searchViewModel.getIndexOf(viewId)}"
                }
            }

        }
    }

    fun setRecipientId(recipientId: String) {
        physicianChipGroup.setRecipientId(recipientId)
        searchPriorAuthorizationView.setRecipientId(recipientId)
    }

    fun setOnDeleteListener(listener: OnClickListener) {
        buttonDelete.setOnClickListener(listener)
    }

    /**
     * Removing this entry and then flipping recipientsChanged makes every observing entry
     * recompute its number from the updated model.
     */
    fun deleteCall() {
        searchViewModel.removeViewWith(viewId)
        searchViewModel.recipientsChanged.value = !searchViewModel.recipientsChanged.value!!
    }
}
