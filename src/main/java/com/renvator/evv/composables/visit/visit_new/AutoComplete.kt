/*
 * Builds an address lookup input: a labelled text field, a caller-supplied composable under it,
 * and an animated dropdown card of suggestions. Each keystroke opens the dropdown, updates the
 * local text state and forwards the raw input to onValueChanged. Tapping the outer column where no
 * child takes the tap collapses the dropdown. The text and expanded state holders are passed to
 * SuggestionList as MutableState objects rather than plain values, so any writes made there update
 * this field and dropdown. AutocompleteItem draws one clickable suggestion row that reports its
 * title.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.renvator.evv.R
import com.renvator.evv.composables.theme.fieldActiveBorderColor
import com.renvator.evv.composables.theme.greyColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.AddressSuggestion

@Composable
fun AutoComplete(
    suggestions: List<AddressSuggestion>,
    onValueChanged: (String) -> Unit,
    placeSelected: (AddressSuggestion) -> Unit,
    element: @Composable () -> Unit
) {
    // The holder is kept apart from the delegated var so the same MutableState can be handed to
    // SuggestionList. Reads here and any writes there then share one value.
    val categoryDelegate = remember { mutableStateOf("") }
    var category by categoryDelegate // category value, shown in the UI

    var textFieldHeight by remember { mutableStateOf(55.dp) } // default to 55dp
    // Stays Size.Zero until the field's first layout pass. The dropdown card width is derived from
    // it, so the card starts with zero width.
    var textFieldSize by remember { mutableStateOf(Size.Zero)}  //measuring element (TextField) user interacts with

    // Kept as a separate holder for the same reason as categoryDelegate: SuggestionList receives
    // the MutableState itself.
    val expandedDelegate = remember { mutableStateOf(false) }
    var expanded by expandedDelegate // represent toggle of drop down menu

    // One remembered source, paired with indication = null below, lets the outer column accept
    // taps without showing a ripple.
    val interactionSource = remember {
        MutableInteractionSource()
    }

    val focusManager = LocalFocusManager.current

    // Because the column is clickable, taps in its padding or empty areas close the dropdown. Taps
    // handled by the text field or by suggestion rows do not reach this handler.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null) { expanded = false }
    ) {
        val addressLookUpText = LocalContext.current.getString(R.string.placeholder_address_lookup)
        // The visible label adds a red asterisk after the resource text. The semantics below
        // replace that star with the required string, so accessibility services announce the label
        // followed by the required text instead of a bare symbol.
        val textWithRed = buildAnnotatedString {
            append(addressLookUpText)
            withStyle(style = SpanStyle(color = redColor)) {
                append("*")
            }
        }
        val requiredText = LocalContext.current.getString(R.string.required)
        Text(
            text = textWithRed,
            modifier = Modifier.padding(bottom = 4.dp).semantics(mergeDescendants = false) {
                // Sets an explicit description for this label only. mergeDescendants = false keeps
                // it from absorbing child semantics.
                contentDescription = "$addressLookUpText $requiredText"
            },
            style = MaterialTheme.typography.caption
            )
        Column(modifier = Modifier.fillMaxWidth()) {
            // Top field contains a placeholder or tells user what to do, and interacts with user.
            Row(modifier = Modifier.fillMaxWidth()) {
                // Text field to type the address into
                TextField(
                    value = category,
                    onValueChange = {
                        expanded = true

                        if (it.length <= 100) {  // only keep up to 100 characters
                            // Input over 100 characters is not stored, so the field keeps its
                            // previous value. For example, pasting a 101-character string leaves
                            // the text unchanged, but onValueChanged still receives all 101
                            // characters and the dropdown still opens. Clearing the field to empty
                            // also sets expanded to true.
                            category = it
                        } // longer input is not stored

                        onValueChanged(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(textFieldHeight)
                        .border(1.dp, greyColor, RoundedCornerShape(4.dp))
                        .onGloballyPositioned {
                            // Records the measured size in pixels after every layout pass,
                            // including when the field is resized.
                            textFieldSize = it.size.toSize() // measure the field so the dropdown matches its width
                        },
                    textStyle = MaterialTheme.typography.body1,
                    placeholder = {
                        Text(text = stringResource(R.string.placeholder_address_lookup))
                    },
                    trailingIcon = {
                        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),

                    singleLine = true,
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        textColor = slateColor,
                        focusedBorderColor = fieldActiveBorderColor,
                        unfocusedBorderColor = greyColor,
                        disabledBorderColor = greyColor,
                        errorBorderColor = Color.Red
                    )
                )
            }
            //Bottom field contains suggested value
            Box(contentAlignment = Alignment.TopStart
            ) { // an alignment object that allows us position the node to be at the combination
                // of vertical top and horizontal start alignment

                Row(
                modifier = Modifier
                    .padding(top = 16.dp)
            ) {
                    // The caller's content sits between the field and the dropdown, 16dp below the
                    // field.
                    element()
                }

            }
            Row(
                modifier = Modifier
            ) {
                // The card is kept in the composition only while expanded is true, animating in
                // and out on each change. Closing it by tapping outside or by a state change from
                // SuggestionList plays the exit animation.
                AnimatedVisibility(visible = expanded) {
                    // The card width comes from the field's measured width, so it reflects the
                    // last onGloballyPositioned result.
                    Card(
                        modifier = Modifier
                            .padding(horizontal = 0.dp)
                            .width(textFieldSize.width.dp),
                        shape = RoundedCornerShape(10.dp),
                        elevation = 15.dp
                    ) {

                        // SuggestionList is called with the suggestions, state holders, focus
                        // manager and selection callback. Its result is then invoked immediately,
                        // so its content is emitted inside this Card.
                        SuggestionList(
                            suggestions,
                            categoryDelegate,
                            focusManager,
                            placeSelected,
                            expandedDelegate)()
                    }
                }
            }
        }
    }
}

@Composable
fun AutocompleteItem(title: String, onSelect: (String) -> Unit){
    // The modifier order matters: clickable comes before padding, so the 4dp padding is part of
    // the tap target. The white background is applied after padding, so it paints only the inner
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The callback receives the exact string shown in the row. No index or suggestion
                // object is passed, so callers must match on the title text.
                onSelect(title)
            }
            .padding(4.dp) //Padding in between each option in the suggestion box
            .background(Color.White)

    ) {
        Text(
            text = title,
            modifier = Modifier.background(Color.White),
            color = slateColor,
            fontSize = 18.sp,
            style = MaterialTheme.typography.body1
        )
    }
}
