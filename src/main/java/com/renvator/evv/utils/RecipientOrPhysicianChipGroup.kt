/*
 * Lets a user search for recipients or physicians and keeps each pick as a chip in a group whose
 * last child is the search field. Typed text is debounced, then fetchRecipientsOrPhysicians asks
 * the shared SearchRecipientPhysicianViewModel for matches. It copies their names into the
 * suggestions list behind the drop-down adapter and keeps the matched objects in tempRecipients or
 * tempPhysicians. Picking a suggestion records it in the view model and adds a chip tagged with
 * that object, and closing a chip removes it from both. setRecipientPhysicianViewModel must be
 * called before any search, selection, reset or removal.
 */
package com.renvator.evv.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.renvator.core.kotlin.Utils
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.inflate
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Physician
import com.renvator.evv.models.Terminology
import com.renvator.evv.utils.views.EditTextWithDropDownView
import com.renvator.evv.utils.views.EditTextWithDropDownView.EditTextWithDropDownAdapter
import com.renvator.evv.viewmodels.SearchRecipientPhysicianViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Builds its children in init from the inflated layout; the lateinit view fields are ready once
 * construction ends.
 */
class RecipientOrPhysicianChipGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    /**
     * Overrides the skin's recipientSelectRequired text as the empty-group hint; setting it
     * refreshes the search field at once.
     */
    var hint: String? = null
        set(value) {
            field = value
            syncSearchTextViewHint()
        }

    /**
     * Called only when the user closes a removable chip, with the id taken from that chip's tag.
     */
    interface OnRecipientChangedListener {
        fun onRecipientRemoved(recipientId: String, recipientChipGroup: RecipientOrPhysicianChipGroup)
    }

    companion object {
        /**
         * Selects which view-model search runs and which temp list a drop-down position indexes.
         */
        const val TYPE_RECIPIENT = 1
        const val TYPE_PHYSICIAN = 2
    }

    private lateinit var chipGroup: ChipGroup
    lateinit var editTextWithDropDownView: EditTextWithDropDownView
        private set
    private lateinit var viewModel: SearchRecipientPhysicianViewModel
    /**
     * Fired after a closed chip is removed from the group and the view model.
     */
    private var onRecipientChangedListener: OnRecipientChangedListener? = null
    /**
     * Fired with the id of every removable chip added, whether picked from the drop-down or
     * auto-added as a primary physician.
     */
    private var onSelectRecipientListener: ((recipientId: String) -> Unit)? = null
    private var recipient: Patient? = null
    private lateinit var adapter: EditTextWithDropDownAdapter
    private lateinit var hintTextView: TextView
    /**
     * Assigned only by a recipient search; its order matches suggestions, so a drop-down position
     * indexes it directly.
     */
    private lateinit var tempRecipients: List<Patient>
    private lateinit var tempPhysicians: List<Physician>
    /**
     * Recipient the physician search and physician bookkeeping run for; while empty, physician
     * searches only show a prompt.
     */
    private var recipientId: String = ""
    /**
     * Last non-empty provider id seen, so the observer can tell a real provider change from a
     * repeated value.
     */
    private var currentProviderId = ""

    /**
     * Shared with the adapter, which is built on this same list; it is filled in place and then
     * notifyDataSetChanged is called.
     */
    private val suggestions = arrayListOf<String>()
    /**
     * Counts chips only, not the search field; the search field is hidden once this many chips are
     * shown.
     */
    var maximumOfItemsSelected = Integer.MAX_VALUE
        set(value) {
            field = value
            syncSearchTextViewHint()
        }

    private val onTextChange: (String) -> Unit
    /**
     * Latest text in the search field, kept so a click on the field can search again without new
     * typing.
     */
    private var keyword: String = ""
    private lateinit var searchHint: String
    var type: Int = TYPE_PHYSICIAN
        set(propertyValue) {
            field = propertyValue
        }

    /**
     * Must come before any search or selection, since viewModel is lateinit and every search path
     * reads it.
     */
    fun setRecipientPhysicianViewModel(searchRecipientPhysicianViewModel: SearchRecipientPhysicianViewModel) {
        this.viewModel = searchRecipientPhysicianViewModel
        setProviderObserver()
    }

    private fun setProviderObserver() {
        // The context is cast to LifecycleOwner, so this view must be created with an activity or
        // other lifecycle-owning context, or the cast throws.
        viewModel.providerId.observe(context as LifecycleOwner, {
            if (!it.isNullOrEmpty()) {
                // On a change from one provider to another, physicians chosen for the current
                // recipient under the old provider are dropped from the view model.
                if (it != currentProviderId) {
                    viewModel.removePhysicianForRecipient(recipientId)
                    currentProviderId = it
                }
                // Marks the field so the next interaction searches again under the new provider.
                editTextWithDropDownView.mustSearch = true
            } else {
                // A cleared provider also drops the recipient's physicians, but leaves mustSearch
                // as it was.
                viewModel.removePhysicianForRecipient(recipientId)
            }

        })
    }

    /**
     * A null id is ignored, so the previous recipient id stays in force.
     */
    fun setRecipientId(recipientId: String?) {
        recipientId?.let {
            this.recipientId = it
        }
    }

    /**
     * Every outcome ends in either new suggestions, cleared suggestions, an auto-added physician,
     * or a message in the search field; nothing is returned.
     */
    internal fun fetchRecipientsOrPhysicians(keyword: String) {
        val currentProviderId = viewModel.providerId.value
        // Neither search can run without a provider, so a warning is shown and the keyboard
        // hidden.
        if (currentProviderId.isNullOrEmpty()) {
            val message = context.getString(R.string.message_select_organization_continue)
            showWarningMessage(message, true)
            return
        }

        if (type == TYPE_RECIPIENT) {
            begin {
                try {
                    val role = UiTypeHelper.getCurrentRole(context)
                    // Refreshes hint and field visibility before the search, in case chips changed
                    // since the last one.
                    syncSearchTextViewHint()
                    tempRecipients =
                        viewModel.searchRecipients(context, currentProviderId, role, keyword)
                    if (tempRecipients.isEmpty()) {
                        clearSuggestions()
                        // When text was typed, the not-found message is shown without hiding the
                        // keyboard so the user can keep editing; with an empty field the keyboard
                        // is hidden.
                        if (editTextWithDropDownView.charactersCount > 0) {
                            val skinInfo =
                                Cloud2.getSkinJson(
                                    context,
                                    Settings.shared(context).currentSkin
                                )
                            showErrorMessage(skinInfo?.recipientListNotFound!!, false)
                        } else {
                            val skinInfo =
                                Cloud2.getSkinJson(
                                    context,
                                    Settings.shared(context).currentSkin
                                )
                            showErrorMessage(skinInfo?.recipientListNotFound!!, true)
                        }
                        return@begin
                    }
                    // Names are built as first name, space, last name, in result order, so
                    // suggestion index i names tempRecipients[i].
                    suggestions.clear()
                    tempRecipients.forEach {
                        suggestions.add("${it.firstName} ${it.lastName}")
                    }

                    adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    val skinInfo =
                        Cloud2.getSkinJson(
                            context,
                            Settings.shared(context).currentSkin
                        )
                    // The skin's not-found text is the fallback; a non-empty message from
                    // ErrorResult.makeCommonError replaces it.
                    var message = skinInfo?.recipientListNotFound
                    val error = ErrorResult.makeCommonError(context as FragmentActivity, e)
                    if (error.message.isNotEmpty()) {
                        message = error.message
                    }
                    showErrorMessage(message!!, true)
                }
            }.end()
        } else {
            // Physician searches are scoped to a recipient, so without one the user is asked to
            // pick a recipient first.
            if (recipientId.isNotEmpty()) {

                begin {
                    try {
                        syncSearchTextViewHint()
                        tempPhysicians = viewModel.searchPhysicians(
                            context,
                            keyword,
                            currentProviderId,
                            recipientId
                        )
                        // An empty physician result shows no message and offers no suggestions.
                        if (tempPhysicians.isEmpty()) {
                            clearSuggestions()
                            return@begin
                        }
                        // A primary physician is selected automatically instead of offering suggestions
                        val primaryPhysician =
                            tempPhysicians.firstOrNull() { physicians -> physicians.isPrimary }
                        if (primaryPhysician != null) {
                            clearSuggestions()
                            // The primary physician is added only if the view model does not
                            // already hold it, so repeated searches do not duplicate its chip.
                            if (!viewModel.isPhysicianAdded(primaryPhysician)) {
                                viewModel.addPhysician(primaryPhysician, recipientId)
                                // A physician is passed to the same Patient-typed method as a
                                // recipient, so it shows as an ordinary removable chip.
                                addRecipientOrPhysicianView(primaryPhysician)
                            }

                        } else {
                            suggestions.clear()
                            tempPhysicians.forEach {
                                suggestions.add("${it.firstName} ${it.lastName}")
                            }

                            adapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        val error: ErrorResult =
                            ErrorResult.makeCommonError(context as FragmentActivity, e)
                        // Falls back to the no-physicians string when ErrorResult gives an empty
                        // message.
                        var message = context.getString(R.string.message_no_physicians_found)
                        if (error.message.isNotEmpty()) {
                            message = error.message
                        }
                        showErrorMessage(message, true)
                    }
                }.end()
            } else {
                val skinInfo =
                    Cloud2.getSkinJson(context, Settings.shared(context).currentSkin)
                // The prompt's wording comes from the account's recipient terminology, else from
                // the skin's recipient term, else the plain string.
                val message = AccountManager.shared(context).recipientTerminology()?.let {
                    return@let Terminology.apply(it, context.getString(R.string.message_select_recipient_continue))
                } ?: run {
                    skinInfo?.let {
                        Terminology.apply(skinInfo.recipient, context.getString(R.string.message_select_recipient_continue))
                    } ?: run {
                        context.getString(R.string.message_select_recipient_continue)
                    }
                }
                showErrorMessage(message, true)
            }

        }
    }

    /** Offers no suggestions and resets the drop-down's first-selection state. */
    private fun clearSuggestions() {
        suggestions.clear()
        editTextWithDropDownView.setSelectedFirstTime(false)
        adapter.notifyDataSetChanged()
    }

    /**
     * Both message helpers pass straight to the search field, which shows the text and hides the
     * keyboard when asked.
     */
    private fun showErrorMessage(message: String, mustHideKeyboard: Boolean) {
        editTextWithDropDownView.showErrorMessage(message, mustHideKeyboard)
    }

    private fun showWarningMessage(message: String, mustHideKeyboard: Boolean) {
        editTextWithDropDownView.showWarningMessage(message, mustHideKeyboard)
    }

    fun setOnRecipientChangedListener(onRecipientChangedListener: OnRecipientChangedListener) {
        this.onRecipientChangedListener = onRecipientChangedListener
    }

    /**
     * Adds a removable chip and then updates hint and visibility, so reaching
     * maximumOfItemsSelected hides the search field.
     */
    fun addRecipientOrPhysicianView(recipient: Patient) {
        addRecipientOrPhysicianInternally(recipient)
        syncSearchTextViewHint()
    }

    /**
     * The chip gets no close icon and no listeners, and onSelectRecipientListener is not fired;
     * reset and removeRecipientOrPhysician both leave it in place.
     */
    fun addNonRemovableRecipient(recipient: Patient) {
        addNonRemovableRecipientInternally(recipient)
        syncSearchTextViewHint()
    }

    /**
     * Removes only the chips the user could close and leaves the view model untouched;
     * non-removable chips and the search field stay.
     */
    fun reset() {
        val chipGroupChildCount = chipGroup.childCount
        var viewsNotRemovable = 0
        for (i in 0 until chipGroupChildCount) {
            if (chipGroup.getChildAt(i) !is Chip || !(chipGroup.getChildAt(i) as Chip).isCloseIconVisible) {
                viewsNotRemovable += 1
            }
        }
        // Only chips with a visible close icon count as removable; non-removable chips and the
        // search field are kept, wherever they sit in the group.
        val removeViewsCount = chipGroupChildCount - viewsNotRemovable
        if (removeViewsCount > 0) {
            // Walks from the end so removing a child does not shift the indices still to be
            // visited.
            for (i in chipGroupChildCount - 1 downTo 0) {
                val child = chipGroup.getChildAt(i)
                if (child is Chip && child.isCloseIconVisible) {
                    chipGroup.removeViewAt(i)
                }
            }
        }
        syncSearchTextViewHint()
        // In physician mode with a provider set, an empty-keyword search runs again, which may
        // auto-add the primary physician.
        if (type == TYPE_PHYSICIAN) {
            val providerId = viewModel.providerId.value
            if (!providerId.isNullOrEmpty()) {
                fetchRecipientsOrPhysicians("")
            }
        }
    }

    fun setRecipient(recipient: Patient?) {
        this.recipient = recipient
    }

    /**
     * Reads the group, not the stored recipient: it returns the tag of the first chip if that tag
     * is a Patient, and stops there even when the first chip holds something else.
     */
    fun getRecipient(): Patient? {
        val childCount = chipGroup.childCount
        for (i in 0 until childCount) {
            val view = chipGroup.getChildAt(i)
            if (view is Chip) {
                val tag = view.tag
                return if (tag is Patient) {
                    tag
                } else {
                    null
                }
            }
        }
        return null
    }

    private fun addRecipientOrPhysicianInternally(recipient: Patient) {
        val newView = createChipFromRecipient(recipient)

        // The handler removes the chip itself, then runs the full removal by id so the view model
        // and any other chip with that id are cleared too.
        newView.setOnCloseIconClickListener {
            chipGroup.removeView(newView)
            syncSearchTextViewHint()
            removeRecipientOrPhysician(recipient.id)

            onRecipientChangedListener?.onRecipientRemoved(
                (it.tag as Patient).id,
                this@RecipientOrPhysicianChipGroup
            )
            // Forces a new search and returns focus to the field so the user can pick a
            // replacement.
            editTextWithDropDownView.mustSearch = true
            editTextWithDropDownView.requestFocus()
        }
        // Inserting before the last child keeps the search field at the end of the group after
        // every add.
        chipGroup.addView(newView, chipGroup.childCount - 1)
        editTextWithDropDownView.hideKeyboard()
        newView.requestFocus()
        onSelectRecipientListener?.invoke(recipient.id)
    }

    fun setOnSelectRecipientListener(onSelect: (recipientId: String) -> Unit) {
        onSelectRecipientListener = onSelect
    }

    fun removeRecipientOrPhysician(id: String?) {
        // A null id is passed on as an empty string; both the physician (a physician chip's id is
        // its own, so it goes by this group's recipient) and recipient entries are removed, then
        // only the chips of that id: the others stay, as the view model still holds them.
        viewModel.removePhysicianForRecipient(if (type == TYPE_PHYSICIAN) recipientId else id ?: "")
        viewModel.removeRecipient(id ?: "")
        // The list is copied with toList before removal so the group is not changed while its
        // children are being walked.
        chipGroup.children.filter { it is Chip && it.isCloseIconVisible && (it.tag as Patient).id == id }
            .toList().forEach { chipGroup.removeView(it) }
        syncSearchTextViewHint()
    }

    private fun addNonRemovableRecipientInternally(recipient: Patient) {
        val newView = createChipFromRecipient(recipient, false)
        chipGroup.addView(newView, chipGroup.childCount - 1)

    }

    /**
     * Chips are tagged with their Patient, which getRecipient, removal and the close handler all
     * read back.
     */
    private fun createChipFromRecipient(recipient: Patient, removable: Boolean = true): Chip {
        val skinInfo = Cloud2.getSkinJson(context, Settings.shared(context).currentSkin)
        return Chip(context).apply {
            tag = recipient
            text = recipient.fullName
            setChipBackgroundColorResource(R.color.notes_background)
            setCloseIconResource(R.drawable.ic_close)
            closeIconContentDescription =
                context.getString(R.string.action_remove) +
                        " ${recipient.fullName} ${skinInfo?.recipient}"
            // Non-removable chips hide the close icon, and that flag is also what reset and
            // removal test to spare them.
            isCloseIconVisible = removable
            closeIconTint = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.text_color_dark_gray
                )
            )
            chipCornerRadius = Utils.dpToPx(context, 5).toFloat()
            setTextColor(ContextCompat.getColor(context, R.color.text_color_dark_gray))
            layoutParams =
                ChipGroup.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.dpToPx(context, 48))
            isFocusable = true
            isClickable = false
            typeface = Typeface.create(
                ResourcesCompat.getFont(
                    context,
                    R.font.lato_bold
                ), Typeface.NORMAL
            )
        }
    }

    /**
     * Child count includes the search field, so a count of 1 means no chips and the hint is shown;
     * with chips the hint is cleared.
     */
    private fun syncSearchTextViewHint() {
        val chipGroupCount = chipGroup.childCount
        if (chipGroupCount == 1) {
            editTextWithDropDownView.setHint(getSearchHint())
        } else if (chipGroupCount > 1) {
            editTextWithDropDownView.setHint("")
            editTextWithDropDownView.visibility = View.GONE
        }
        // This final assignment overrides the GONE set above: for example with
        // maximumOfItemsSelected = 2 and one chip, count is 2, 1 < 2, and the field stays visible.
        editTextWithDropDownView.visibility =
            if (chipGroupCount - 1 < maximumOfItemsSelected) View.VISIBLE else View.GONE
    }

    private fun getSearchHint(): String {
        // The explicit hint wins; otherwise the skin's recipientSelectRequired text is used and is
        // required to be non-null.
        return this.hint ?: Cloud2.getSkinJson(
        context,
        Settings.shared(context).currentSkin
        )?.recipientSelectRequired!!
    }

    init {
        // Inflates into this view; the layout's chip group must end with the editTextWithDropDown
        // field, which the insert-before-last rule keeps.
        val view = inflate(R.layout.layout_app_chip_group, true)
        chipGroup = view.findViewById(R.id.chip_group)
        editTextWithDropDownView = view.findViewById(R.id.editTextWithDropDown)
        adapter =
            EditTextWithDropDownAdapter(context, android.R.layout.simple_dropdown_item_1line, suggestions)
        editTextWithDropDownView.setAdapter(adapter)
        // A click searches with the last typed keyword without waiting for the debounce.
        editTextWithDropDownView.setOnEditTextClickAction {
            fetchRecipientsOrPhysicians(keyword)
        }
        editTextWithDropDownView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Each edit stores the text and feeds it to the debounced search; a null Editable
            // becomes an empty keyword.
            override fun afterTextChanged(text: Editable?) {
                keyword = text?.let {
                    it.toString()
                } ?: ""

                onTextChange(keyword)
            }
        })
        editTextWithDropDownView.onItemSelectedListener(object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The position indexes the temp list of the current type, which is valid because
                // suggestions were built from that list in the same order.
                if (type == TYPE_RECIPIENT) {
                    // Already-held picks are ignored, so choosing the same entry twice adds no
                    // second chip.
                    if(!viewModel.isRecipientAdded(tempRecipients[position])){
                        viewModel.addRecipientPair(tempRecipients[position])
                        addRecipientOrPhysicianView(tempRecipients[position])
                    }
                }
                else {
                    if(!viewModel.isPhysicianAdded(tempPhysicians[position])) {
                        // Physicians are recorded against the current recipientId, the same key
                        // the provider observer and removal clear.
                        viewModel.addPhysician(tempPhysicians[position], recipientId)
                        addRecipientOrPhysicianView(tempPhysicians[position])
                    }
                }
                editTextWithDropDownView.hideKeyboard()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        })

        // The separate hint text view is hidden; hint text is shown through the search field
        // instead.
        hintTextView = view.findViewById(R.id.text_hint)
        hintTextView.visibility = View.GONE
        // Searches run only after typing has paused for 750 ms
        onTextChange =
            debounce(750L, CoroutineScope(Dispatchers.Main), this::fetchRecipientsOrPhysicians)
        searchHint = ""
    }
}
