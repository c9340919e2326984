/*
 * Draws a collapsible section: a clickable header row with a title and a rotating icon, above a
 * card whose body is shown only while the section is expanded. A single remembered boolean drives
 * the body visibility, the icon rotation and the spoken state. Header taps either toggle that
 * boolean (after running additionalControl) or, with hasAction, run action without changing it.
 */
package com.renvator.evv.composables.common

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.BackgroundGreyColor
import com.renvator.evv.composables.theme.SlateColor
import com.renvator.evv.composables.theme.Transparent

@Composable
fun ExpandableCard(
    sectionName: String,
    icon: Int = 0,
    iconColor: Color = SlateColor,
    rotateAngle: Float = 0f,
    action: () -> Unit = {},
    additionalControl: () -> Unit = {},
    defaultState: Boolean = true,
    hasAction: Boolean = false,
    borderForCell: BorderStroke = BorderStroke(0.dp, Transparent),
    headerColor: Color = Transparent,
    verticalPaddingForCell: Dp = 8.dp,
    horizontalPaddingForCell: Dp = 16.dp,
    backgroundForCell: Color = BackgroundGreyColor,
    backgroundForContent: Color = Color.Transparent,
    textColorForCell: Color = SlateColor,
    headerHeight: Dp = 44.dp,
    alternativeText: String? = null,
    content: @Composable () -> Unit
) {
    // Seeded from defaultState only on first composition; remember has no key, so later changes to
    // defaultState do not reset the section.
    var expandedState by remember { mutableStateOf(defaultState) }
    // A zero angle means the default half turn for the expand icon
    val expandIconRotate = if (rotateAngle != 0f ) {
        rotateAngle
    } else {
        180f
    }
    // Animates between 0 when collapsed and expandIconRotate when expanded, e.g. rotateAngle 90f
    // turns the icon a quarter turn on opening and back on closing.
    val rotation by animateFloatAsState(
        targetValue = if (!expandedState){
            0f
        } else {
            expandIconRotate
        },
        label = ""
    )
    // With hasAction the header runs the given action instead of toggling the section
    val clickAction = if (hasAction) {
        action
    } else {
        // Keyed on additionalControl and expandedState so the lambda is rebuilt whenever either
        // changes. additionalControl runs before the flip, so it sees the state from before the
        // tap.
        remember(additionalControl, expandedState) {
            {
                additionalControl()
                expandedState = !expandedState
            }
        }
    }
    // Falls back to sectionName when alternativeText is null or empty, so spoken text is never
    // blank while sectionName is not.
    val accessibilityText = if (alternativeText.isNullOrEmpty()) {
        sectionName
    } else {
        alternativeText
    }
    // Looked up through the current context on each recomposition, so the hint and state words
    // follow the active locale resources.
    val voiceHint = LocalContext.current.getString(R.string.voiceover_change_hint)
    val expandedValue = LocalContext.current.getText(R.string.voiceover_collapsible_section_expanded_value)
    val collapsedValue = LocalContext.current.getText(R.string.voiceover_collapsible_section_collapsed_value)

    Column {
        Box(
            Modifier
                .background(
                    backgroundForCell,
                )
                .border(
                    width = 1.dp,
                    color = headerColor,
                    shape = RectangleShape
                )
        ) {
            // clickable comes after padding and height, so only the inner area of the row reacts
            // to taps. The surrounding Box background fills the padding, keeping the whole header
            // one colour.
            Row(
                Modifier
                    .padding(horizontal = horizontalPaddingForCell, vertical = verticalPaddingForCell)
                    .height(headerHeight)
                    .clickable(
                        onClickLabel = voiceHint,
                        onClick = { clickAction() }
                    )
                    .background(backgroundForCell),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .semantics {
                            // Recomputed when expandedState changes, e.g. accessibilityText
                            // "Vitals" yields "Vitals. " followed by the expanded or collapsed
                            // string resource.
                            contentDescription = if (expandedState) "$accessibilityText. $expandedValue" else "$accessibilityText. $collapsedValue"
                        },
                    text = sectionName,
                    color = textColorForCell,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.subtitle1
                )

                // Shares clickAction with the row, so tapping the icon behaves the same as tapping
                // the title. The rotation applies to the whole button, including its touch target.
                IconButton(
                    modifier = Modifier.rotate(rotation),
                    onClick = clickAction
                ) {
                    // Zero is treated as "no drawable given", and any other value is passed to
                    // painterResource as a resource id.
                    if (icon != 0) {
                        Icon(
                            painter = painterResource(
                                id = icon
                            ),
                            contentDescription = "",
                            tint = iconColor
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.ArrowDropDown,
                            contentDescription = "",
                            tint = iconColor
                        )
                    }
                }
            }
        }
        // animateContentSize lets the card grow and shrink over 200 ms when the body enters or
        // leaves composition.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(animationSpec = tween(
                    durationMillis = 200,
                    easing = LinearOutSlowInEasing
                )),

            shape = RoundedCornerShape(0.dp),
            border = borderForCell
        ) {
            Column(
                Modifier.fillMaxWidth().background(
                    backgroundForCell,
                )
            ) {
                // The body is removed from composition when collapsed, so any remembered state
                // inside content is dropped and rebuilt on the next expand.
                if (expandedState) {
                    Box (Modifier.background(backgroundForContent)) {
                        content()
                    }
                }
            }
        }
    }
}
