/*
 * Renders a visit's start and end addresses with their phone numbers as tappable rows, each of
 * which pushes its value into an action holder on the view model. AddressesAndPhones decides
 * between one unlabeled address/phone pair and separate labeled start and end pairs, then passes
 * each child the display text, a test tag and a click lambda. Address and Phone only draw an icon
 * and underlined text. Each reloads the no-address string from resources and greys its icon when
 * the text equals it, so callers must use that same resource for missing values.
 */
package com.renvator.evv.composables.visit.visit_details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.BluePrimaryColor
import com.renvator.evv.composables.theme.GreenLightColor
import com.renvator.evv.composables.theme.GreyColor
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.VisitDetailsViewModel

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AddressesAndPhones(visit: Visit, visitDetailsViewModel: VisitDetailsViewModel) {
    // This compares the address field, while the rows show description. Safe calls make a missing
    // side null, so two absent addresses count as equal and give the single unlabeled block.
    val isTheSameAddress: Boolean = visit.startAddress?.address == visit.endAddress?.address
    val context = LocalContext.current
    // The same placeholder stands in for a missing description and a missing phone number. The
    // children compare against it to choose the grey tint.
    val unknownAddressTitle = context.getString(R.string.text_no_address_available)

    Column(
        modifier = Modifier
            .padding(top = 16.dp, bottom = 16.dp)
            .semantics { testTagsAsResourceId = true },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (isTheSameAddress) {
            Address(
                address = visit.startAddress?.description ?: unknownAddressTitle,
                isLabeled = false,
                isStart = true,
                layoutId = "visitdetails_address_link",
            ) {
                // The guard checks the address object, not its coordinate. A present address with
                // a null coordinate still posts null, while tapping a placeholder row for an
                // absent address posts nothing.
                if (visit.startAddress != null) {
                    visitDetailsViewModel.coordinatesToOpenMapAction.setValue(visit.startAddress?.coordinate)
                }
            }
            Phone(
                phoneNumber = visit.startAddress?.phoneNumber ?: unknownAddressTitle,
                layoutId = "visitdetails_phone_link"
            ) {
                if (visit.startAddress != null) {
                    // If the address exists but has no phone number, an empty string is posted
                    // rather than the placeholder shown on screen.
                    visitDetailsViewModel.callToPhoneAction.setValue(visit.startAddress?.phoneNumber ?: "")
                }
            }
        } else {
            // In the differing case both pairs are labeled, and the test tags gain start/end
            // prefixes so UI tests can tell them apart.
            Address(
                address = visit.startAddress?.description ?: unknownAddressTitle,
                isLabeled = true,
                isStart = true,
                layoutId = "visitdetails_start_address_link"
            ) {
                if (visit.startAddress != null) {
                    visitDetailsViewModel.coordinatesToOpenMapAction.setValue(visit.startAddress?.coordinate)
                }
            }
            Phone(
                phoneNumber = visit.startAddress?.phoneNumber ?: unknownAddressTitle,
                layoutId = "visitdetails_start_phone_link"
            ) {
                if (visit.startAddress != null) {
                    visitDetailsViewModel.callToPhoneAction.setValue(visit.startAddress?.phoneNumber ?: "")
                }
            }
            // This mirrors the start pair but reads endAddress throughout. The copied lambdas must
            // keep pointing at the matching side.
            Address(
                address = visit.endAddress?.description ?: unknownAddressTitle,
                isLabeled = true,
                isStart = false,
                layoutId = "visitdetails_end_address_link",
            ) {
                if (visit.endAddress != null) {
                    visitDetailsViewModel.coordinatesToOpenMapAction.setValue(visit.endAddress?.coordinate)
                }
            }
            Phone(
                phoneNumber = visit.endAddress?.phoneNumber ?: unknownAddressTitle,
                layoutId = "visitdetails_end_phone_link"
            ) {
                if (visit.endAddress != null) {
                    visitDetailsViewModel.callToPhoneAction.setValue(visit.endAddress?.phoneNumber ?: "")
                }
            }
        }
    }
}

/**
 * Draws one address. The caption appears only when isLabeled is true, and isStart picks the start
 * or end caption. isStart has no effect on an unlabeled row.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Address(
    address: String,
    isLabeled: Boolean = false,
    isStart: Boolean = false,
    layoutId: String,
    action: () -> Unit
) {
    val context = LocalContext.current
    // This is reloaded here rather than passed in, so the tint check below depends on the caller
    // using the same resource for missing addresses.
    val unknownAddressTitle = context.getString(R.string.text_no_address_available)

    Column(
        modifier = Modifier
            .padding(top = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (isLabeled) {
            Text(
                text = context.getString(
                    if (isStart) R.string.text_scheduled_start_address
                    else R.string.text_scheduled_end_address
                ),
                modifier = Modifier
                    .padding(bottom = 8.dp),
                style = MaterialTheme.typography.caption
            )
        }

        // The whole row across the full width is the touch target. The click label gives screen
        // readers a hint, and the caller's action runs unchanged.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable (
                    onClickLabel = stringResource(R.string.voiceover_show_address_on_map_hint),
                    onClick = action
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_location),
                contentDescription = context.getString(R.string.text_recipient_address),
                modifier = Modifier
                    .padding(end = 4.dp)
                    .width(30.dp)
                    .height(30.dp),
                // Greyed out when only the placeholder text is shown
                tint = if (address == unknownAddressTitle) GreyColor else GreenLightColor
            )

            // With testTagsAsResourceId enabled, layoutId is exposed as a resource id that UI
            // automation can find.
            Text(
                text = address,
                modifier = Modifier
                    .semantics { testTagsAsResourceId = true }
                    .testTag(layoutId),
                color = BluePrimaryColor,
                style = MaterialTheme.typography.subtitle1.copy(
                    textDecoration = TextDecoration.Underline
                )
            )
        }
    }
}

/**
 * Draws one phone row. Unlike Address, it has no fillMaxWidth, so only the icon and text width is
 * tappable.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Phone(phoneNumber: String, layoutId: String, action: () -> Unit) {
    val context = LocalContext.current
    val unknownAddressTitle = context.getString(R.string.text_no_address_available)

    Row(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .clickable(
                onClickLabel = stringResource(R.string.voiceover_call_hint),
                onClick = action
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_phone),
            contentDescription = context.getString(R.string.text_recipient_phonenumber),
            modifier = Modifier
                .padding(end = 4.dp)
                .width(30.dp)
                .height(30.dp),
            tint = if (phoneNumber == unknownAddressTitle)
                GreyColor else BluePrimaryColor
        )

        // The placeholder string also passes through Utils.formatPhone before it is shown.
        Text(
            text = Utils.formatPhone(phoneNumber),
            modifier = Modifier
                .semantics { testTagsAsResourceId = true }
                .testTag(layoutId),
            color = BluePrimaryColor,
            style = MaterialTheme.typography.subtitle1.copy(
                textDecoration = TextDecoration.Underline
            )
        )
    }
}
