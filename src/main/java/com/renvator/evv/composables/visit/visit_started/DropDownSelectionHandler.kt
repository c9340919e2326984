package com.renvator.evv.composables.visit.visit_started

import androidx.compose.runtime.MutableState
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.models.SavedCarePlan

internal class DropDownSelectionHandler(
    private val itemSelected: MutableState<Int>,
    private val idSelected: MutableState<String>
) : (DropDownItem) -> Unit {
    /**
     * Invoked when the generated dropdown selection handler is called with a given [DropDownItem].
     * Updates the selected item index and the selected ID based on the provided dropdown item.
     *
     * @param dropDownItem The [DropDownItem] that was selected by the user.
     */
    override fun invoke(dropDownItem: DropDownItem) {
        itemSelected.value = dropDownItem.index
        // The cast throws ClassCastException unless the item is a SavedCarePlan; the index is
        // written first, so it stays changed if that happens.
        idSelected.value = (dropDownItem.item as SavedCarePlan).code
    }
}
