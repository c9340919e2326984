/*
 * Renders a full-width grey header row that shows an abbreviated weekday and date for a visit
 * group, or an empty label when the date is hidden. The formatter is built once and reused across
 * recompositions, and the label text also serves as the accessibility description, so screen
 * readers read the same words that are shown.
 */
package com.renvator.evv.composables.visit.visit_calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.utils.Utils

import java.text.SimpleDateFormat
import java.util.Date

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DateForVisitGroupItem(
    date: Date,
    isDateVisible: Boolean,
    identifier: String,
) {
    // Because remember has no keys, Utils.currentLocale is read only when this item first enters
    // composition.
    val dateFormatter by remember {
        mutableStateOf(
            SimpleDateFormat("EEE, MMM d", Utils.currentLocale)
        )
    }

    // With the pattern "EEE, MMM d" this gives text such as "Tue, Mar 5", and any dots in the
    // formatted text are removed.
    val dateText = if (isDateVisible) dateFormatter.format(date).replace(".", "") else ""

    Text(".", fontSize = 0.sp)
    Box(
        Modifier
            .background(backgroundGreyColor)
            .fillMaxWidth()
    ) {
        Text(
            modifier = Modifier
                .padding(12.dp, 12.dp, 0.dp, 12.dp)
                .semantics {
                    contentDescription = dateText  // Set the custom content description
                    // This exposes the testTag as a resource id to UI test tools outside Compose,
                    // and it needs the ExperimentalComposeUiApi opt-in above.
                    testTagsAsResourceId = true
                }
                .testTag(
                    tag = identifier
                ),
            text = dateText,
            style = MaterialTheme.typography.subtitle1,
        )
    }
}
