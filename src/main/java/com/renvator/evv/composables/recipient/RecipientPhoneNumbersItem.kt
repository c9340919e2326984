package com.renvator.evv.composables.recipient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renvator.evv.R
import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.viewmodels.PatientViewModel

/**
 * RecipientPhoneNumbersItem
 *
 * A composable for displaying the phone numbers of a recipient.
 * It uses an `ExpandableCard` for a clean and organized presentation.
 *
 * @param itsLoadingAddress A state indicating whether the address/phone data is being loaded.
 * @param phonesRetrieved A state holding the list of phone numbers for the recipient.
 * @param model The `PatientViewModel` instance, used for handling actions like making calls.
 */
class RecipientPhoneNumbersItem(
    private val itsLoadingAddress: State<Boolean>,
    private val phonesRetrieved: State<List<String>>,
    private val model: PatientViewModel
) {

    /**
     * Content Composable
     *
     * The main composable function that renders the `ExpandableCard` for phone numbers.
     * It uses `ExpandableCard` to create a header and an expandable content section.
     *
     * The display of the phone numbers will be handled by a separate `PhoneNumberList` composable.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Content extends LazyItemScope, so it can only be called inside a lazy list item. The Row
        // pins the card to the start and top.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The title is read from the current Context's resources, so it follows that Context's
            // locale.
            val phoneTitle = LocalContext.current.getString(R.string.text_phone)
            // The State holders are passed to the list without being read, so this Row never reads
            // their values.
            ExpandableCard(sectionName = phoneTitle, backgroundForContent = Color.White) {
                // The content of the expandable card is a PhoneNumberList composable.
                RecipientPhoneList(itsLoadingAddress, phonesRetrieved, model)
            }
        }
    }
}
