/*
 * Draws a labelled dropdown selector that renders nothing when the item list is empty. A title
 * sits above a bordered row showing the current choice and an arrow, and tapping the row opens a
 * DropdownMenu listing every item. Two remembered states drive it: expanded shows or hides the
 * menu, and selectedIndex holds the item shown. The index is worked out during composition from
 * the indexSelected argument. Both that step and each menu click report the chosen item through
 * onItemSelected, so the caller can receive a selection on first display without any tap.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.greyColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor

/**
 * indexSelected of -1 makes the first item the default, -2 leaves the choice blank, and any other
 * value is taken as the index of the item to show. The opt-in is required for
 * testTagsAsResourceId, which exposes the two identifier strings as resource ids for UI tests.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DropDownButton(
    title: String,
    dropDownItems: List<DropDownItem>,
    onItemSelected: (DropDownItem) -> Unit,
    required: Boolean,
    modifier: Modifier = Modifier,
    indexSelected: Int = -1,
    isEnabled: Boolean = true,
    identifierDropdown: String = "dropDown",
    identifierElements: String = "element"
) {
    // With an empty list no UI is drawn and onItemSelected is never called.
    if (dropDownItems.isNotEmpty()) {
        var expanded by remember { mutableStateOf(false) }
        // Null means no item has been resolved yet; the value survives recompositions for as long
        // as this call stays in composition.
        var selectedIndex by remember {
            mutableStateOf<Int?>(null)
        }
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                .semantics {
                    testTagsAsResourceId = true
                    testTag = identifierDropdown
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (required) {
                // The text is read from string resources, so screen readers hear the title
                // followed by the localized required word instead of the red asterisk.
                val generalRequired = LocalContext.current.getString(R.string.required)
                val annotatedTitle = AnnotatedString.Builder().apply {
                    append(title)
                    withStyle(style = SpanStyle(color = redColor)) {
                        append("*")
                    }
                }.toAnnotatedString()
                Text(
                    text = annotatedTitle,
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .semantics {
                            contentDescription = "$title $generalRequired"
                        },
                    style = MaterialTheme.typography.caption
                )
            } else {
                Text(
                    text = title,
                    modifier = Modifier
                        .padding(bottom = 4.dp),
                    style = MaterialTheme.typography.caption
                )
            }
            Box(
                modifier = Modifier
                    .clickable {
                        // When disabled, taps are consumed but the menu stays closed.
                        if (isEnabled) expanded = true
                    }
                    .semantics {
                        contentDescription = title
                        role = Role.DropdownList
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, greyColor, RoundedCornerShape(5.dp))
                        .background(Color.White),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // A remembered pick past the end of a shorter list falls back to the defaults.
                    if ((selectedIndex ?: 0) >= dropDownItems.size) selectedIndex = null
                    // The first branch runs only while nothing is stored and one of the two
                    // special defaults was passed, for example on the first display with
                    // indexSelected -1.
                    val itemSelected = if (selectedIndex == null && (indexSelected == -1 || indexSelected == -2)) {

                        // With -2, selectedIndex stays null, so this branch runs again on each
                        // pass and the row stays blank until the user picks an item.
                        if (indexSelected == -2) ""
                        else {
                            // With -1, item 0 is stored and reported during composition. Because
                            // selectedIndex is no longer null afterwards, this callback fires only
                            // once.
                            selectedIndex = 0
                            expanded = false
                            onItemSelected(dropDownItems[0])
                            dropDownItems[selectedIndex!!].text
                        }

                    } else if (selectedIndex != null) {
                        // modify selected if not null and different to indexSelected given in argument
                        if ((selectedIndex == null || selectedIndex != indexSelected) && indexSelected > -1) selectedIndex = indexSelected

                        // An indexSelected of 0 or more replaces the stored index on every pass,
                        // so a menu pick stays visible only if the caller passes the new index
                        // back. For example, with indexSelected 2, a user pick of 0 is reported,
                        // and the next recomposition shows item 2 again.
                        dropDownItems[selectedIndex!!].text
                    } else {
                        // Any other value, for example 3, is stored and reported once on first
                        // display, so it must be a valid index into dropDownItems.
                        selectedIndex = indexSelected
                        expanded = false
                        onItemSelected(dropDownItems[indexSelected])
                        dropDownItems[indexSelected].text
                    }
                    Text(
                        text = itemSelected,
                        modifier = Modifier
                            .padding(16.dp)
                            .weight(1f),
                        color = slateColor,
                    )
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = "",
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(8.dp)
                    )
                }
            }
            // Dismissing the menu with an outside tap or back press only closes it and leaves the
            // selection unchanged.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = {
                    expanded = false
                },
                modifier = Modifier.background(Color.White)
            ) {
                // A click stores the item's position, closes the menu and reports the item, and
                // the stored index is then shown by the middle branch above.
                dropDownItems.forEachIndexed { index, item ->
                    DropdownMenuItem(
                        onClick = {
                            selectedIndex = index
                            expanded = false
                            onItemSelected(item)
                        },
                        modifier = Modifier.semantics {

                        }
                    ) {
                        Text(
                            text = dropDownItems[index].text,
                            modifier = Modifier.semantics {
                                testTagsAsResourceId = true
                                // Tags follow list order, so the defaults produce element0,
                                // element1 and so on.
                                testTag = identifierElements + index
                                contentDescription = dropDownItems[index].text
                            },
                            color = slateColor
                        )
                    }
                }
            }
        }
    }
}
