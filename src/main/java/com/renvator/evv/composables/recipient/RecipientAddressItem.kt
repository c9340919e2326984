/*
 * Renders the recipient-address section of a lazy list item as a top-aligned row holding an
 * expandable card, titled from a string resource, with a white content area. The loading flag,
 * address list and view model are passed through unread to the address content.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renvator.evv.R
import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.models.Address
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
internal fun LazyItemScope.RecipientAddressItem(
    itsLoadingAddress: State<Boolean>,
    addressesRetrieved: State<List<Address>?>,
    model: PatientViewModel
) {

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The card title is resolved from the current Android context, so it follows the device
        // locale.
        ExpandableCard(
            sectionName = LocalContext.current.getString(R.string.text_recipient_address),
            backgroundForContent = Color.White
        ) {
            // RecipientDetailAddressesContent is built from the same three inputs, and its result
            // is invoked at once, so the address content is drawn inside the card's body.
            RecipientDetailAddressesContent(
                itsLoadingAddress = itsLoadingAddress,
                addressesRetrieved = addressesRetrieved,
                model = model
            )()
        }
    }

}
