/*
 * Lets the user pick one or more prior authorizations for a new visit, and shows each pick as a
 * detail card under a search field. Observers on the provider and payer ids of
 * SearchRecipientPhysicianViewModel clear the picked items whenever either id changes, then reload
 * the authorization list from Cloud2 inside begin/end. Typed text filters that cached list in
 * memory into the drop-down suggestions. Picking a suggestion adds a PriorAuthorizationDetailView
 * and marks "SERVICE" as a valid input on NewVisitViewModel, and removing the last card unmarks
 * it. The context must be a LifecycleOwner, and setNewVisitViewModel must be called before any
 * item is picked, because that field is lateinit.
 */
package com.renvator.evv.utils.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.removeFromParent
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.PriorAuthorization
import com.renvator.evv.models.Terminology
import com.renvator.evv.viewmodels.NewVisitViewModel
import com.renvator.evv.viewmodels.SearchRecipientPhysicianViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A custom view for searching prior authorizations
 */
class SearchPriorAuthorizationView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {
    /**
     * Names shown in the drop-down. The adapter is built on this same list, so it is changed in
     * place and then adapter.notifyDataSetChanged is called.
     */
    private val suggestions: ArrayList<String> = ArrayList()
    private var llAuthorizationsContainer: LinearLayout
    var editTextWithDropDownView: EditTextWithDropDownView
        private set
    private var adapter: EditTextWithDropDownView.EditTextWithDropDownAdapter

    private var recipientId = ""
    private var currentProviderId = ""
    private var currentPayerId = ""
    private var keyword = ""
    /**
     * Kept index-aligned with suggestions: both are filled in the same loop order, so a drop-down
     * position maps straight to an entry here.
     */
    private var filteredPriorAuthorizations: ArrayList<PriorAuthorization>
    /**
     * Full result of the last fetch. Every keyword filter starts from this list instead of calling
     * the network again.
     */
    private var tempPriorAuthorizations = listOf<PriorAuthorization>()
    /**
     * Set by the provider observer and read by the payer observer, so an unchanged payer still
     * triggers a refetch after the provider changes.
     */
    private var isProviderChanged = false
    /**
     * Result of isVisitScheduledWithAuthorization for the current provider. When false,
     * fetchPriorAuthorizations does nothing.
     */
    private var skinAllowsPriorAuthorizations = false

    private val mutablePriorAuthorizationsAdded = mutableListOf<PriorAuthorization>()
    /**
     * Exposes the backing list itself, typed read-only, so callers see later adds and removes.
     */
    val priorAuthorizationsAdded: List<PriorAuthorization>
        get() = mutablePriorAuthorizationsAdded

    private lateinit var viewModel: SearchRecipientPhysicianViewModel
    private lateinit var newVisitViewModel: NewVisitViewModel

    init {
        val view = inflate(R.layout.layout_search_prior_authorization, true)
        llAuthorizationsContainer = view.findViewById(R.id.llAuthorizationContainer)
        editTextWithDropDownView = view.findViewById(R.id.authorizationsEditTextWithDropDown)

        // Setting adapter of the drop-down suggestions
        adapter = EditTextWithDropDownView.EditTextWithDropDownAdapter(
            context!!,
            android.R.layout.simple_dropdown_item_1line, suggestions
        )
        filteredPriorAuthorizations = ArrayList()

        editTextWithDropDownView.setAdapter(adapter)
        // A tap only acts once recipient, provider and payer are all set. It then either reports
        // an empty list or opens the drop-down.
        editTextWithDropDownView.setOnEditTextClickAction {
            if (isRequiredFieldsPresent()) {
                if (tempPriorAuthorizations.isEmpty())
                    showNoPriorAuth()
                else
                    adapter.performClick()
            }

        }

        editTextWithDropDownView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit re-filters the cached list with the new text, so typing never causes a
            // fetch.
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString() ?: ""
                findPriorAuthFromMemory(keyword)
            }

        })

        editTextWithDropDownView.onItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Matches on id, so picking an authorization that is already added is silently
                // ignored instead of creating a second card.
                val alreadyAddedItem =
                    mutablePriorAuthorizationsAdded.any { it.id == filteredPriorAuthorizations[position].id }
                if (!alreadyAddedItem)
                    addPriorAuthorizationView(filteredPriorAuthorizations[position])
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }

        })

    }

    /**
     * True once at least one detail card sits in the container.
     */
    fun getHavePriorAuthorizationSelected(): Boolean {
        return llAuthorizationsContainer.childCount > 0
    }

    /**
     * Assigning the view model registers the observers right away, and LiveData may deliver the
     * current values at once.
     */
    fun setRecipientPhysicianViewModel(searchRecipientPhysicianViewModel: SearchRecipientPhysicianViewModel) {
        viewModel = searchRecipientPhysicianViewModel
        setProviderAndPayerObserver()
    }

    fun setNewVisitViewModel(newVisitModel: NewVisitViewModel) {
        newVisitViewModel = newVisitModel
    }


    private fun setProviderAndPayerObserver() {

        // Add provider id observer
        viewModel.providerId.observe(context as LifecycleOwner) {

            // A null or empty provider id only clears the picks. A new id clears them before being
            // stored and recomputes the skin flag; for example, going from provider "A" to "B"
            // sets isProviderChanged and reads the flag for "B". Fetching is left to the payer
            // observer.
            if (!it.isNullOrEmpty()) {
                if (it != currentProviderId) {
                    isProviderChanged = true
                    removeAllAuthorizations()
                    currentProviderId = it
                    skinAllowsPriorAuthorizations =
                        AccountManager.shared(context).isVisitScheduledWithAuthorization(currentProviderId)
                }
                editTextWithDropDownView.mustSearch = true
            } else
                removeAllAuthorizations()

            // The hint is re-read from the current skin's terminology on every provider emission,
            // and the !! throws if the skin or its text is missing.
            val skinName: String? = Settings.shared(context).currentSkin
            var terminology: Terminology? = Cloud2.getSkinJson(context , skinName)
            editTextWithDropDownView.setHint(terminology?.priorAuthorizationSelect!!)
        }

        // Add payer id observer
        viewModel.payerId.observe(context as LifecycleOwner) {
            if (!it.isNullOrEmpty()) {

                // A different payer id clears the picks and fetches. The same payer id refetches
                // only when the provider has changed.
                if (it != currentPayerId) {
                    removeAllAuthorizations()

                    currentPayerId = it
                    fetchPriorAuthorizations()

                } else if (isProviderChanged) { // Getting prior authorizations if provider has been changed
                    removeAllAuthorizations()
                    fetchPriorAuthorizations()
                }
                editTextWithDropDownView.mustSearch = true
            } else
                removeAllAuthorizations()
        }
    }

    /**
     * The view model is touched only when cards exist, so clearing while nothing is picked does
     * not need newVisitViewModel.
     */
    private fun removeAllAuthorizations() {
        if (llAuthorizationsContainer.childCount > 0) {
            llAuthorizationsContainer.removeAllViews()
            mutablePriorAuthorizationsAdded.clear()
            newVisitViewModel.removeFromValidInputs("SERVICE")
        }
    }

    /**
     * A null id is ignored, so the previous recipient id is kept.
     */
    fun setRecipientId(recipientId: String?) {
        if (recipientId != null)
            this.recipientId = recipientId
    }

    /**
     * An empty cache just reports the no-results message and leaves the old suggestions in place.
     */
    private fun findPriorAuthFromMemory(keyword: String) {
        if (tempPriorAuthorizations.isEmpty()) {
            showNoPriorAuth()
        } else {
            clearPriorAuthSuggestions()
            // Case-sensitive substring match on name. For example, with names "PA-100" and
            // "PA-200", the keyword "1" keeps only "PA-100", at index 0 in both lists.
            if (keyword.isNotEmpty()) {
                for (priorAuthorization in tempPriorAuthorizations) {
                    if (priorAuthorization.name.contains((keyword))) {
                        suggestions.add(priorAuthorization.name)
                        filteredPriorAuthorizations.add(priorAuthorization)
                    }
                }
            } else {
                // An empty keyword lists every cached authorization in fetch order.
                filteredPriorAuthorizations.addAll(tempPriorAuthorizations)
                for (priorAuthorization in tempPriorAuthorizations) {
                    suggestions.add(priorAuthorization.name)
                }
            }
            // With no matches, the drop-down's first-selection state is reset.
            if (suggestions.isEmpty()) {
                editTextWithDropDownView.setSelectedFirstTime(false)
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Both lists are cleared together to keep their indexes aligned.
     */
    private fun clearPriorAuthSuggestions() {
        suggestions.clear()
        filteredPriorAuthorizations.clear()
    }

    /**
     * The ids are read from the view model at call time, not from currentProviderId or
     * currentPayerId.
     */
    private fun fetchPriorAuthorizations() {
        if (skinAllowsPriorAuthorizations) {
            val providerId: String? = viewModel.providerId.value
            val payerId: String? = viewModel.payerId.value

            if (isRequiredFieldsPresent()) {
                begin {
                    try {
                        // Builds today's date at midnight and formats it as yyyy-MM-dd in US
                        // locale, so the date string does not depend on the device language. It is
                        // passed as the last request argument.
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        val calendar = Calendar.getInstance()
                        calendar.time = Date()
                        calendar[Calendar.HOUR_OF_DAY] = 0
                        calendar[Calendar.MINUTE] = 0
                        calendar[Calendar.SECOND] = 0
                        calendar[Calendar.MILLISECOND] = 0
                        val currentDate = calendar.time
                        // Clears stale suggestions and the list they are filtered from before the
                        // request, so a failed or empty fetch leaves nothing from the previous
                        // provider or payer.
                        clearPriorAuthSuggestions()
                        tempPriorAuthorizations = listOf()

                        // An empty string is sent as the fifth argument.
                        tempPriorAuthorizations = Cloud2.getPriorAuthorizations(
                            context,
                            providerId!!,
                            recipientId,
                            payerId!!,
                            "",
                            dateFormat.format(currentDate)
                        )
                        // Leaves early with the message, skipping the adapter refresh; the lists
                        // were already emptied above.
                        if (tempPriorAuthorizations.isEmpty()) {
                            showNoPriorAuth()
                            return@begin
                        }
                        for (priorAuthorization in tempPriorAuthorizations) {
                            // Copies the current recipient id onto each result before it can be
                            // picked.
                            priorAuthorization.recipientId = recipientId
                            suggestions.add(priorAuthorization.name)
                            filteredPriorAuthorizations.add(priorAuthorization)
                        }
                        adapter.notifyDataSetChanged()
                    } catch (ex: Exception) {
                        // The skin's not-found text is the default message. ErrorResult replaces
                        // it when it yields a non-empty message.
                        val skinName: String? = Settings.shared(context).currentSkin
                        var errorMessage: String? =
                            Cloud2.getSkinJson(context, skinName)?.priorAuthorizationListNotFound

                        //checking if custom error message
                        val errorResult = ErrorResult.makeCommonError(context as FragmentActivity, ex)
                        if (errorResult.message.isNotEmpty()) {
                            errorMessage = errorResult.message
                        }
                        showErrorMessage(errorMessage!!, true)

                    }
                }.end()
            }
        }


    }

    /**
     * If the user has typed something, "no matches" is shown and the keyboard stays open. On an
     * empty field the skin's not-found text is shown and the keyboard is hidden.
     */
    private fun showNoPriorAuth() {
        if (editTextWithDropDownView.charactersCount > 0) {
            showErrorMessage(
                context.getString(R.string.no_matches), false
            )
        } else {
            val skinName: String? = Settings.shared(context).currentSkin
            showErrorMessage(
                Cloud2.getSkinJson(context, skinName)!!.priorAuthorizationListNotFound!!, true
            )
        }
    }

    /**
     * Records the pick and marks SERVICE valid before building the full-width card, then leaves
     * the field in search mode for the next pick.
     */
    private fun addPriorAuthorizationView(priorAuthorization: PriorAuthorization) {
        mutablePriorAuthorizationsAdded.add(priorAuthorization)
        newVisitViewModel.addToValidInputs("SERVICE")
        val priorAuthorizationView = PriorAuthorizationDetailView(context, null)
        llAuthorizationsContainer.addView(priorAuthorizationView, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        priorAuthorizationView.displayPriorAuthorization(priorAuthorization)
        editTextWithDropDownView.exitOfEditTextWhenAccessibility(true)
        editTextWithDropDownView.mustSearch = true

        // Removes only this card and its item. SERVICE stays valid while any pick remains.
        priorAuthorizationView.btnRemove.setOnClickListener {
            priorAuthorizationView.removeFromParent()
            mutablePriorAuthorizationsAdded.remove(priorAuthorization)
            if (mutablePriorAuthorizationsAdded.isEmpty()) {
                newVisitViewModel.removeFromValidInputs("SERVICE")
            }
        }
    }

    private fun showErrorMessage(errorMessage: String, mustHideKeyboard: Boolean) {
        editTextWithDropDownView.showErrorMessage(errorMessage, mustHideKeyboard)
    }

    private fun showWarningMessage(message: String, mustHideKeyboard: Boolean) {
        editTextWithDropDownView.showWarningMessage(message, mustHideKeyboard)
    }

    /**
     * Checks recipient, then provider, then payer, and reports only the first missing one before
     * returning false.
     */
    private fun isRequiredFieldsPresent(): Boolean {
        val providerId: String? = viewModel.providerId.value
        val payerId: String? = viewModel.payerId.value

        if (recipientId.isEmpty()) {
            val skinName: String? = Settings.shared(context).currentSkin
            val skin: Terminology? = Cloud2.getSkinJson(context, skinName)
            val recipientTerminology = AccountManager.shared(context).recipientTerminology()
            // The recipient label comes from the account's terminology first, then the skin's, and
            // falls back to the plain string.
            val message: String? = if (recipientTerminology != null) {
                Terminology.apply(recipientTerminology, context.getString(R.string.message_select_recipient_continue))
            } else if (skin != null) {
                Terminology.apply(skin.recipient, context.getString(R.string.message_select_recipient_continue))
            } else {
                context.getString(R.string.message_select_recipient_continue)
            }
            showErrorMessage(message!!, true)

            return false

        } else if (providerId.isNullOrEmpty()) {
            // Missing provider or payer is shown as a warning, while a missing recipient is shown
            // as an error.
            showWarningMessage(context.getString(R.string.message_select_organization_continue), true)
            return false

        } else if (payerId.isNullOrEmpty()) {
            showWarningMessage(context.getString(R.string.message_select_payer_continue), true)
            return false
        }

        return true
    }

}
