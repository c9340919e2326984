/*
 * Keeps a vertical list of RecipientPhysicianViewGroup children, each pairing a recipient chip
 * group, a physician chip group and a prior-authorization search view. setSearchViewModel builds
 * the groups from the search view model's pairs: the primary pair gets a group whose delete button
 * is hidden, and each additional pair gets a removable group. setNewVisitViewModel must run before
 * setSearchViewModel or addNewRecipientPhysicianViewGroup, because building a group reads the
 * lateinit newVisitViewModel. Removing a recipient, by its chip or by a group's delete button, is
 * passed to OnRecipientContainerListener. resetRecipientGroups clears the chips and shows or hides
 * every authorization view.
 */
package com.renvator.evv.fragments.newvisit

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

import com.renvator.evv.models.Patient
import com.renvator.evv.models.Physician
import com.renvator.evv.models.PriorAuthorization
import com.renvator.evv.models.VarPair
import com.renvator.evv.utils.RecipientOrPhysicianChipGroup
import com.renvator.evv.utils.RecipientPhysicianViewGroup
import com.renvator.evv.viewmodels.NewVisitViewModel
import com.renvator.evv.viewmodels.SearchRecipientPhysicianViewModel

class RecipientsContainer(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    interface OnRecipientContainerListener {
        fun onRemoveRecipient(recipientId: String?)
    }

    /**
     * Read by validateAuthorization. Only resetRecipientGroups changes it, so groups added before
     * the first reset keep their authorization view hidden.
     */
    private var isScheduledWithAuthorization = false
    private lateinit var newVisitViewModel: NewVisitViewModel
    private lateinit var searchRecipientPhysicianViewModel: SearchRecipientPhysicianViewModel
    private var onRecipientContainerListener: OnRecipientContainerListener? = null

    /**
     * Appends groups to the existing children without removing any, so calling this again adds a
     * second set of groups.
     */
    fun setSearchViewModel(searchViewModel: SearchRecipientPhysicianViewModel) {
        searchRecipientPhysicianViewModel = searchViewModel
        // Only the primary recipient decides whether a fixed group is made; its physician may be
        // null.
        if (searchViewModel.recipientPhysicianPair.first != null) {
            addNonRemovableRecipient(
                searchViewModel.recipientPhysicianPair.first!!,
                searchViewModel.recipientPhysicianPair.second
            )
        }
        if (searchViewModel.additionalRecipientPhysicianPairs.isNotEmpty()) for (varPair in searchViewModel.additionalRecipientPhysicianPairs) {
            addNewRecipientPhysicianViewGroup(varPair)
        }
    }

    fun setNewVisitViewModel(newVisitModel: NewVisitViewModel) {
        newVisitViewModel = newVisitModel
    }

    fun setListener(onRecipientContainerListener: OnRecipientContainerListener) {
        this.onRecipientContainerListener = onRecipientContainerListener
    }

    /**
     * A null flag counts as false. Each group has both chip groups reset before its authorization
     * view visibility is set; other children pass null to validateAuthorization, which then
     * changes nothing.
     */
    fun resetRecipientGroups(isScheduledWithAuthorization: Boolean?) {
        this.isScheduledWithAuthorization = isScheduledWithAuthorization ?: false
        for (i in 0 until childCount) {
            if (getChildAt(i) is RecipientPhysicianViewGroup) {
                val chipGroup =
                    (getChildAt(i) as RecipientPhysicianViewGroup).recipientChipGroup
                chipGroup?.reset()
            }
            if (getChildAt(i) is RecipientPhysicianViewGroup) {
                val chipGroup =
                    (getChildAt(i) as RecipientPhysicianViewGroup).physicianChipGroup
                chipGroup?.reset()
            }
            validateAuthorization(if (getChildAt(i) is RecipientPhysicianViewGroup) getChildAt(
                i
            ) as RecipientPhysicianViewGroup else null)
        }
    }

    /**
     * Shared by both chip groups of every group. It forwards removals from recipient chip groups
     * only; a physician removal matches physicianChipGroup and is not reported.
     */
    private val onRecipientChangedListener: RecipientOrPhysicianChipGroup.OnRecipientChangedListener =
        object : RecipientOrPhysicianChipGroup.OnRecipientChangedListener {
            override fun onRecipientRemoved(
                recipientId: String,
                recipientChipGroup: RecipientOrPhysicianChipGroup
            ) {
                val recipientPhysicianViewGroup =
                    findGroupContainChipGroup(recipientChipGroup)
                if (recipientPhysicianViewGroup != null) {
                    // Reference comparison tells whether the removal came from the recipient side
                    // or the physician side of the found group.
                    if (recipientChipGroup == recipientPhysicianViewGroup.recipientChipGroup) {
                        onRecipientContainerListener?.onRemoveRecipient(recipientId)
                    }
                }
            }
        }

    /**
     * The chip is added with addNonRemovableRecipient and the delete button is hidden, so this
     * primary group has no remove path through the delete handler.
     */
    private fun addNonRemovableRecipient(patient: Patient, physician: Physician?) {
        val groupId = generateViewId()
        val recipientPhysicianViewGroup =
            RecipientPhysicianViewGroup(context, null, groupId)
        recipientPhysicianViewGroup.setRecipientPhysicianViewModel(searchRecipientPhysicianViewModel)
        recipientPhysicianViewGroup.setNewVisitViewModel(newVisitViewModel)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        addView(recipientPhysicianViewGroup, ViewGroup.LayoutParams(-1, -2))
        // Runs after addView. It wires the delete and chip listeners and applies the current
        // authorization visibility.
        setupRecipientPhysicianGroup(recipientPhysicianViewGroup)
        recipientPhysicianViewGroup.recipientChipGroup
            .addNonRemovableRecipient(patient)
        recipientPhysicianViewGroup.setRecipientId(patient.id)
        if (physician != null) recipientPhysicianViewGroup.physicianChipGroup
            .addRecipientOrPhysicianView(physician)
        recipientPhysicianViewGroup.buttonDelete.visibility = GONE
    }

    /**
     * Focus goes to the recipient input before any chips are filled in. If the pair is all null,
     * this leaves an empty group with its input focused for typing.
     */
    fun addNewRecipientPhysicianViewGroup(pair: VarPair<Patient?, Physician?>) {
        val groupId = generateViewId()
        val group = RecipientPhysicianViewGroup(context, null, groupId)
        group.setRecipientPhysicianViewModel(searchRecipientPhysicianViewModel)
        group.setNewVisitViewModel(newVisitViewModel)
        addView(group, ViewGroup.LayoutParams(-1, -2))
        setupRecipientPhysicianGroup(group)
        group.recipientChipGroup.editTextWithDropDownView.requestFocus()
        if (pair.first != null) {
            group.recipientChipGroup.addRecipientOrPhysicianView(pair.first!!)
            group.setRecipientId(pair.first!!.id)
        }
        if (pair.second != null) {
            group.physicianChipGroup.addRecipientOrPhysicianView(pair.second!!)
        }
    }

    /**
     * Returns true when there are no children. Children that are not groups, or that have no
     * search view, are skipped. For example, with two groups where only the first has an
     * authorization selected, the loop returns false at index 1.
     */
    fun arePriorAuthorizationsSelectedForAllRecipients(): Boolean {
        for (i in 0 until childCount) {
            val group: RecipientPhysicianViewGroup? =
                getChildAt(i) as? RecipientPhysicianViewGroup
            val searchPriorAuthorizationView =
                group?.searchPriorAuthorizationView
            if (group != null && searchPriorAuthorizationView != null && !searchPriorAuthorizationView.getHavePriorAuthorizationSelected()) {
                return false
            }
        }
        return true
    }

    /**
     * Concatenates each group's added authorizations in child order, so duplicates across groups
     * are kept.
     */
    fun allPriorAuthorizations(): List<PriorAuthorization> {
        val authorizations: MutableList<PriorAuthorization> =
            ArrayList()
        for (i in 0 until childCount) {
            val view = (getChildAt(i) as? RecipientPhysicianViewGroup)!!
            authorizations.addAll(view.searchPriorAuthorizationView.priorAuthorizationsAdded)
        }
        return authorizations
    }

    private fun validateAuthorization(chipGroup: RecipientPhysicianViewGroup?) {
        if (isScheduledWithAuthorization) {
            chipGroup?.searchPriorAuthorizationView?.visibility = VISIBLE
        } else {
            chipGroup?.searchPriorAuthorizationView?.visibility = GONE
        }
    }

    /**
     * On delete, the group's deleteCall runs first, then the group is taken out of the layout and
     * the listener is told.
     */
    private fun setupRecipientPhysicianGroup(recipientPhysicianViewGroup: RecipientPhysicianViewGroup) {
        recipientPhysicianViewGroup.setOnDeleteListener {
            recipientPhysicianViewGroup.deleteCall()
            removeRecipientViewGroup(recipientPhysicianViewGroup)
        }
        recipientPhysicianViewGroup.recipientChipGroup
            .setOnRecipientChangedListener(onRecipientChangedListener)
        recipientPhysicianViewGroup.physicianChipGroup
            .setOnRecipientChangedListener(onRecipientChangedListener)
        validateAuthorization(recipientPhysicianViewGroup)
    }

    /**
     * The id is read before the chip is removed, so the listener gets the id the group held. It is
     * null if no recipient was chosen.
     */
    private fun removeRecipientViewGroup(recipientPhysicianViewGroup: RecipientPhysicianViewGroup) {
        val recipientId =
            recipientPhysicianViewGroup.recipientChipGroup.getRecipient()?.id
        recipientPhysicianViewGroup.recipientChipGroup.removeRecipientOrPhysician(
            recipientId
        )
        recipientPhysicianViewGroup.buttonDelete.clearFocus()
        removeView(recipientPhysicianViewGroup)
        onRecipientContainerListener?.onRemoveRecipient(recipientId)
    }

    /**
     * Scans the children in order and stops at the first group whose recipient or physician chip
     * group is the same object as chipGroup. For example, a match in the third child stops with i
     * at 2, and that group is returned.
     */
    private fun findGroupContainChipGroup(chipGroup: RecipientOrPhysicianChipGroup): RecipientPhysicianViewGroup? {
        var i = 0
        while (i < childCount) {
            if ((getChildAt(i) as? RecipientPhysicianViewGroup)?.recipientChipGroup == chipGroup) {
                break
            } else if ((getChildAt(i) as? RecipientPhysicianViewGroup)?.physicianChipGroup == chipGroup) {
                break
            }
            i++
        }
        // getChildAt returns null when no group matched (i == childCount)
        return getChildAt(i)
                as? RecipientPhysicianViewGroup
    }
}
