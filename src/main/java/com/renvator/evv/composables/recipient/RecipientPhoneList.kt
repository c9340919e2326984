/*
 * Shows the recipient's phone numbers in a padded, full-width white column. A spinner shows while
 * loading, and a placeholder shows when there are no numbers. Otherwise there is one Phone entry
 * per number, with thin slate dividers between entries. Each entry gets its own
 * RecipientPhoneCallAction, which hands that number to the view model.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.CenteredLoading
import com.renvator.evv.composables.common.NothingToShowHere
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.visit.visit_details.Phone
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
internal fun RecipientPhoneList(
    itsLoadingAddress: State<Boolean>,
    phonesRetrieved: State<List<String>?>,
    model: PatientViewModel
) {

    val columnModifier = Modifier
        .padding(16.dp)
        .background(Color.White)
        .fillMaxWidth(1f)

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Loading takes precedence over every other state, and return@Column ends the column's
        // content early, so only the spinner is drawn.
        if (itsLoadingAddress.value) {
            CenteredLoading()
            return@Column
        }

        // A null list and an empty list both fall through to the placeholder.
        if (phonesRetrieved.value.isNullOrEmpty()) {
            NothingToShowHere()
            return@Column
        }
        
        // The index gives each entry a distinct layoutId, so the first number gets
        // recipientdetails_phone0_link.
        phonesRetrieved.value?.forEachIndexed { index, phone ->
            Phone(
                phoneNumber = phone,
                layoutId = "recipientdetails_phone${index}_link",
                action = RecipientPhoneCallAction(model, phone)
            )

            // This draws a divider after every entry except the last. For example, with three
            // numbers, size minus one is 2, so dividers follow only indexes 0 and 1.
            if (index != phonesRetrieved.value?.size?.minus(1)) {
                Divider(
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                    color = slateColor,
                    thickness = 0.5.dp
                )
            }
        }
    }



}
