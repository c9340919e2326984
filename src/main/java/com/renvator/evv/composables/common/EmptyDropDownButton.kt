/*
 * Draws a labelled drop-down field that has no selected value and no menu items, so a form can
 * show the field's frame without any choices. A caption sits above a bordered white row holding an
 * empty text slot and an arrow icon. When the field is required, the caption adds a red asterisk,
 * and its spoken description uses a localized word in place of that mark. The menu stays
 * collapsed, and tapping the field runs an empty handler, so the control only displays.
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
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.greyColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor

/**
 * Drop-down field without any value or items; the menu is never expanded.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EmptyDropDownButton(
    title: String, required: Boolean, modifier: Modifier = Modifier,
    identifierDropdown: String = "dropDown"
) {

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .semantics(mergeDescendants = false) {
                // Exposes the test tag as a resource id so UI Automator tests can find the column
                // by the identifierDropdown value; this property is why the function opts into
                // ExperimentalComposeUiApi.
                testTagsAsResourceId = true
                this.testTag = identifierDropdown
            },
        Arrangement.Top,
        Alignment.Start
    ) {
        if (required) {
            val context = LocalContext.current;
            val requiredText = context.getString(R.string.required);
            // Only the asterisk is styled red; for title "Name" the caption reads "Name" followed
            // by a red "*".
            val annotationText = buildAnnotatedString {
                append(title)
                withStyle(
                    style = SpanStyle(
                        color = redColor,
                    )
                ) {
                    append("*")
                }
            }
            Text(
                text = annotationText, modifier = Modifier
                    .padding(bottom = 4.dp)
                    .semantics(mergeDescendants = false) {
                        // Replaces what screen readers announce, so "Name" with the
                        // R.string.required text is read instead of a bare asterisk.
                        contentDescription = "$title $requiredText"
                    },
                style = MaterialTheme.typography.caption
            )
        } else
            Text(
                text = title,
                modifier = Modifier.padding(bottom = 4.dp),
                style = MaterialTheme.typography.caption
            )

        // This local value shadows the modifier parameter, so the Box gets only this click and
        // semantics chain, while the caller's modifier stays on the Column.
        val modifier = Modifier.clickable(
            onClick = {  },
        ).semantics(mergeDescendants = false) {
            this.contentDescription = title
            // The DropdownList role, together with the title as its description, tells
            // accessibility services what the field is, because the inner text and icon announce
            // nothing.
            this.role = Role.DropdownList
        }
        Box(
           modifier,
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        color = greyColor,
                        shape = RoundedCornerShape(5.dp)
                    )
                    .background(Color.White),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The empty Text still measures one line of height, and its 16dp padding gives the
                // row the height of a filled field; weight(1F) pushes the icon to the right edge.
                Text(
                    modifier = Modifier
                        .padding(16.dp)
                        .weight(1F),
                    text = "",
                    color = slateColor
                )

                // The empty content description leaves the label to the Box's semantics.
                Icon(
                    Icons.Filled.ArrowDropDown,
                    "",
                    Modifier
                        .align(Alignment.CenterVertically)
                        .padding(8.dp)
                )
            }
        }


        // With expanded fixed at false and no items, the menu never opens, and the empty dismiss
        // handler has nothing to close.
        DropdownMenu(
            expanded = false,
            onDismissRequest = { },
            modifier = Modifier
                .background(Color.White)
        ) {}
    }
}
