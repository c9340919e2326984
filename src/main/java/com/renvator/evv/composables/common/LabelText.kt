/*
 * Renders a label and its value as one annotated text, with the label in bold Lato and the value
 * in regular Lato, both 16 sp slate. When voice-over text is given, accessibility services read
 * the label followed by that text instead of the visible string. An optional layout id becomes a
 * test tag.
 */
package com.renvator.evv.composables.common

import android.text.TextUtils
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LabelText(label: String, value: String, layoutId: String? = null, voiceOverText: String = "") {

    val annotatedText = buildAnnotatedString {
        withStyle(
            SpanStyle(
                fontFamily = FontFamily(Font(R.font.lato_bold)),
                color = slateColor,
                fontSize = 16.sp
            )
        ) {
            append(label)
        }

        // The two-space gap is added only when the label has visible characters, so an empty or
        // blank label puts no gap before the value.
        if (label.isNotBlank()) {
            append("  ")
        }

        withStyle(
            SpanStyle(
                fontFamily = FontFamily(Font(R.font.lato_regular)),
                color = slateColor,
                fontSize = 16.sp
            )
        ) {
            append(value)
        }
    }

    Text(
        annotatedText,
        modifier = Modifier
            .padding(4.dp)
            .semantics {
                if (!voiceOverText.isEmpty()) {
                    var text = voiceOverText
                    if (TextUtils.isDigitsOnly(text)) {
                        // Splitting on an empty string separates every character, so "123" becomes
                        // ",1,2,3," and screen readers speak each digit alone rather than the
                        // whole number.
                        text = voiceOverText.split("").joinToString(",")
                    }
                    contentDescription = "$label $text"
                }
                testTagsAsResourceId = true
                if (layoutId != null) {
                    testTag = layoutId
                }
            }
    )
}
