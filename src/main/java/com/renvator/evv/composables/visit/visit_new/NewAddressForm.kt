/*
 * Shows a full-screen dialog for adding a new visit address, with a top bar for cancel and add, an
 * optional override warning, an address autocomplete and a primary phone field. Whether the dialog
 * is open, whether it targets the start or end address, the suggestion list and the chosen place
 * all come from NewVisitViewModel, while the phone number is held only in this composable's
 * remembered state. Typing in the autocomplete asks the view model for suggestions, and picking
 * one stores the place in placeSelected. Add checks the place and the phone. If both pass, it
 * passes the recipient id and phone to addLocationAsAddress; if not, it sends an error message to
 * the view model. Both cancel paths, and a successful add, clear the phone.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.common.AnimatedTransitionDialog
import com.renvator.evv.composables.common.CustomTextField
import com.renvator.evv.composables.common.MaskVisualTransformation
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.theme.warning_border
import com.renvator.evv.viewmodels.NewVisitViewModel
import com.renvator.evv.viewmodels.SearchRecipientPhysicianViewModel

import kotlin.text.isBlank

@Composable
fun NewAddressForm(
    newVisitViewModel: NewVisitViewModel,
    searchRecipientViewModel: SearchRecipientPhysicianViewModel
) {
    // Each collectAsState call subscribes to a view model stream, so a change to any of these
    // three values recomposes the form.
    val showDialog = newVisitViewModel.shouldDisplayNewAddressDialog.collectAsState()
    val isForStartAddress = newVisitViewModel.newAddressIsForStart.collectAsState()
    val suggestions = newVisitViewModel.suggestionResults.collectAsState()
    // The phone number stays local rather than in the view model. Because remember keeps it while
    // NewAddressForm stays composed, every close path has to reset it by hand, or the old number
    // would reappear the next time the dialog opens.
    val phoneNumber = remember {
        mutableStateOf("")
    }
    // Both messages are resolved here at composition time because the click lambdas below are not
    // composable and cannot call stringResource.
    val phoneInvalidMessage = LocalContext.current.getString(R.string.new_address_primary_phonenumber_required_message)
    val addressInvalidMessage = LocalContext.current.getString(R.string.new_address_location_required_message)

    // Valid means a non-null place and a phone of at least ten characters that is not all
    // whitespace. For example, "5551234567" with a place selected passes, while "555123456" (nine
    // characters) fails even when a place is set.
    fun isDataValidForAddressCreation() = (phoneNumber.value.isNotBlank()
            && newVisitViewModel.placeSelected.value != null && phoneNumber.value.length >= 10)

    // Returns true when the slot this dialog fills already holds an address, so adding would
    // replace it. Any value of newAddressIsForStart other than true, including null, is treated as
    // the end slot.
    fun shouldShowWarning(): Boolean {
        return if (isForStartAddress.value == true) {
            newVisitViewModel.newStartAddress.value != null
        } else newVisitViewModel.newEndAddress.value != null
    }

    // Nothing is composed while the flag is false, so the view model opens and closes the dialog
    // by flipping shouldDisplayNewAddressDialog.
    if (showDialog.value) {
        // Dismissing from outside the content does the same cleanup as the Cancel button: it
        // clears the phone, then tells the view model to close.
        AnimatedTransitionDialog(
            onDismissRequest = {
                phoneNumber.value = ""
                newVisitViewModel.dismissAddNewAddress()
            }
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RectangleShape,
                color = Color.White
            ) {
                Scaffold {
                    Column(
                        modifier = Modifier.background(Color.White),
                        horizontalAlignment = Alignment.Start
                    ) {
                        TopAppBar(
                            backgroundColor = backgroundGreyColor,
                            elevation = 0.dp
                        ) {
                            // The weights 2, 6 and 2 split the bar so that Cancel and Add each get
                            // a fifth of the width and the centred title gets three fifths.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                Column(
                                    modifier = Modifier
                                        .weight(2f)
                                        .clickable {
                                            // The phone is cleared before the dialog closes so the
                                            // next opening starts empty.
                                            phoneNumber.value = ""
                                            newVisitViewModel.dismissAddNewAddress()
                                        }
                                        .semantics {
                                            // The Button role lets accessibility services announce
                                            // the clickable column as a button, because the icon
                                            // itself has no content description.
                                            role = Role.Button
                                        },
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_close_instruction),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .padding(end = 4.dp)
                                            .size(26.dp),
                                        tint = bluePrimaryColor
                                    )
                                    Text(
                                        text = stringResource(id = R.string.action_cancel),
                                        color = slateColor,
                                        style = MaterialTheme.typography.body2
                                    )
                                }
                                Box(modifier = Modifier.weight(6f), contentAlignment = Alignment.Center) {
                                    Text(
                                        text = stringResource(id = R.string.action_add_new_address),
                                        modifier = Modifier
                                            .semantics {
                                                // Marking the title as a heading lets screen readers
                                                // jump straight to it.
                                                heading()
                                            }
                                            .padding(top = 8.dp),
                                        color = slateColor,
                                        style = MaterialTheme.typography.button
                                    )
                                }
                                Column(
                                    modifier = Modifier
                                        .weight(2f)
                                        .clickable {
                                            // The same validation runs again here at click time.
                                            // Invalid input is never sent to addLocationAsAddress.
                                            if(isDataValidForAddressCreation()) {
                                                // The recipient id is taken from the first element
                                                // of the pair and may be null if no recipient is
                                                // set. The phone expression passes the current
                                                // number and clears the field in the same step.
                                                newVisitViewModel.addLocationAsAddress(
                                                    searchRecipientViewModel.recipientPhysicianPair.first?.id,
                                                    phoneNumber.value.also { phoneNumber.value = "" }
                                                )
                                                phoneNumber.value = ""
                                            }
                                            else {
                                                // The place is checked before the phone, so when
                                                // both are missing only the address message appears.
                                                // With a place set but the phone "55512", the second
                                                // branch shows the phone message instead.
                                                if (newVisitViewModel.placeSelected.value.isNullOrEmpty()) {
                                                    newVisitViewModel.showInvalidDataForNewAddress(addressInvalidMessage)
                                                } else if (phoneNumber.value.isBlank() || phoneNumber.value.length < 10) {
                                                    newVisitViewModel.showInvalidDataForNewAddress(phoneInvalidMessage)
                                                }
                                            }
                                        }
                                        .semantics {
                                            role = Role.Button
                                        },
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_add),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .padding(end = 4.dp)
                                            .size(26.dp),
                                        tint = bluePrimaryColor
                                    )
                                    Text(
                                        text = stringResource(id = R.string.action_add),
                                        color = slateColor,
                                        style = MaterialTheme.typography.body2
                                    )
                                }
                            }
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxSize(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The Int form of RoundedCornerShape is a percentage of the size. The
                            // same shape object goes to both the border and the card, so the
                            // outline follows the card's rounded edge.
                            val shape = RoundedCornerShape(10)
                            // The warning card appears only when the targeted start or end address
                            // already exists, which warns that adding will override it.
                            if (shouldShowWarning()) {
                                Card(
                                    modifier = Modifier
                                        .wrapContentSize()
                                        .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
                                        .border(1.dp, warning_border, shape),
                                    shape = shape,
                                    elevation = 4.dp
                                ) {
                                    Column(
                                        modifier = Modifier.padding(12.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Center
                                        ) {
                                            // The empty content description gives the icon no
                                            // spoken label of its own; the banner beside it
                                            // carries the message.
                                            Icon(
                                                painter = painterResource(id = R.drawable.ic_warning),
                                                contentDescription = "",
                                                modifier = Modifier
                                                    .padding(end = 16.dp)
                                            )
                                            ComposableSingletonsNewAddressFormKt.overrideWarningBanner()
                                        }
                                    }
                                }
                            }
                            // Choosing a suggestion stores its place as the selection, empties the
                            // suggestion list so it collapses, and starts a new session token for
                            // the next lookup. Text edits are forwarded to
                            // onTextAddressLookUpChange.
                            AutoComplete(
                                suggestions = suggestions.value,
                                onValueChanged = { newAddress ->
                                    newVisitViewModel.onTextAddressLookUpChange(newAddress)
                                },
                                placeSelected = { place ->
                                    newVisitViewModel.placeSelected.value = place.placePrediction.place
                                    newVisitViewModel.resetSuggestions()
                                    newVisitViewModel.generateNewSessionToken()
                                }
                            ) {
                                // The mask changes only how the digits are displayed. phoneNumber
                                // holds the raw entered text, so the length checks above count
                                // digits, not the added brackets, space or dash. The mask has ten
                                // # slots, which matches the textLimit of 10 and the ten-character
                                // minimum used in validation.
                                CustomTextField(
                                    title = stringResource(id = R.string.placeholder_primary_phone),
                                    onValueChanged = { newValue ->
                                        phoneNumber.value = newValue
                                    },
                                    true,
                                    "newvisit_primary_phone",
                                    onDone = {},
                                    keyboardType = KeyboardType.Phone,
                                    visualTransformation = MaskVisualTransformation("(###) ###-####"),
                                    textLimit = 10,
                                    defaultPadding = 0.dp
                                )
                            }
                        }
                    }
                }
            }
        }

    }
}
