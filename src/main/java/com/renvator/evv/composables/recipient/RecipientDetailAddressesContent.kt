/*
 * Builds a composable lambda for a recipient's addresses. While the loading flag is true it shows
 * a spinner. Otherwise it lists each address as a tappable entry, with dividers between entries,
 * or shows an empty-state view. Tapping an entry writes that Address into the view model's
 * openAddressAction, and whatever observes that value handles opening it. Both states are read
 * inside the returned lambda, so recomposition follows their changes rather than the moment the
 * lambda was built.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.renvator.evv.models.Address
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
internal fun RecipientDetailAddressesContent(
    itsLoadingAddress: State<Boolean>,
    addressesRetrieved: State<List<Address>?>,
    model: PatientViewModel,
): @Composable () -> Unit {
    return {
        Column(Modifier.padding(16.dp).background(Color.White), Arrangement.Top, Alignment.Start) {
            // Loading takes precedence, so a list that is already held stays hidden until the flag
            // turns false.
            if (itsLoadingAddress.value) {
                CenteredLoading()
            } else {
                val addresses = addressesRetrieved.value
                if (addresses != null) {
                    if (addresses.isNotEmpty()) {
                        // The index makes each layoutId unique; the third entry, for example, gets
                        // "recipientdetails_address2_link".
                        addresses.forEachIndexed { index, it ->
                            com.renvator.evv.composables.visit.visit_details.Address(
                                address = it.description,
                                layoutId = "recipientdetails_address${index}_link",
                                action = { model.openAddressAction.value = it }
                            )
                            // Separator between entries, none after the last one
                            if (index != addresses.size - 1) {
                                // With three addresses, dividers follow indices 0 and 1 only.
                                Divider(
                                    Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                                    slateColor,
                                    0.5.dp
                                )
                            }
                        }
                    } else {
                        NothingToShowHere()
                    }
                } else {
                    // A null list, meaning nothing has been retrieved, looks the same as an empty
                    // one.
                    NothingToShowHere()
                }
            }
        }
    }
}
