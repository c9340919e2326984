/*
 * Renders a collapsible card that lists a recipient's documents, driven by two state values
 * collected from PatientViewModel: the document list and a loading flag. The header row shows the
 * label with a document count. Tapping the row or the arrow button toggles a remembered expanded
 * flag, and an animated rotation turns the arrow to match. When expanded, the body shows a spinner
 * while loading, then either one tappable row per document or an empty-list message. Tapping a
 * document row writes that document into model.openDocument.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.viewmodels.PatientViewModel

/**
 * The opt-in is needed because testTagsAsResourceId, set on each document row, is an experimental
 * Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ExpandableDocuments(model: PatientViewModel) {
    val context = LocalContext.current
    val documentsText = context.getString(R.string.text_recipient_documents)
    // Starts expanded, so the list is visible on first display; remember keeps the flag across
    // recompositions but not once this composable leaves composition.
    var expanded by remember { mutableStateOf(true) }
    // The target is 180 degrees when expanded, so the drop-down arrow points up, and 0 when
    // collapsed; each toggle animates toward the new target.
    val rotationAngle: Float by animateFloatAsState(if (expanded) 180f else 0f)
    // This initial value is replaced during every composition of the card body, so the header
    // always shows the counted form.
    var title by remember { mutableStateOf(documentsText) }
    // The list is nullable, and null is treated as zero documents below.
    val documents by model.documentsRetrieved.collectAsState()
    val itsLoadingDocuments by model.itsLoadingDocuments.collectAsState()

    // animateContentSize animates the card's height over 200 ms when the body appears or
    // disappears on toggle.
    Card(
        modifier = Modifier.fillMaxWidth().animateContentSize(
            animationSpec = tween(
                durationMillis = 200,
                easing = LinearOutSlowInEasing
            )
        ),
        shape = RoundedCornerShape(0.dp),
    ) {
        // getText returns a CharSequence that is interpolated into the header's content
        // description; both state words are read on each composition.
        val expandedTitle = context.getText(R.string.voiceover_collapsible_section_expanded_value)
        val closedTitle = context.getText(R.string.voiceover_collapsible_section_collapsed_value)
        val voiceOverChangeHint = context.getString(R.string.voiceover_change_hint)
        // For example, three documents give "label (3)", and a null list gives "label (0)".
        title = documentsText + " (${documents?.size ?: 0})"

        Column(modifier = Modifier.fillMaxWidth().background(backgroundGreyColor)) {
            // The row click and the icon button both flip the same flag, so either one collapses
            // or expands the section.
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
                    .clickable(onClickLabel = voiceOverChangeHint) {
                        expanded = !expanded
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f).semantics(mergeDescendants = false) {
                        // Screen readers hear the title followed by the current state word; the
                        // description is rebuilt whenever expanded changes.
                        contentDescription = "$title. ${if (expanded) { expandedTitle } else { closedTitle } }"
                    },
                    color = slateColor,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.subtitle1)
                // The rotation is applied to the whole button, so the arrow icon inside it turns
                // with the animated angle.
                IconButton(
                    onClick = {
                        expanded = !expanded
                    },
                    modifier = Modifier
                        .rotate(rotationAngle),
                    content = {
                        Icon(
                            imageVector = Icons.Filled.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier,
                            tint = colorResource(id = R.color.slate)
                        )
                    }
                )
            }
            // When collapsed, nothing is composed below the header.
            if (expanded) {
                Column(modifier = Modifier.background(Color.White)) {
                    // The loading state takes precedence, so a spinner replaces any list already
                    // held while a reload is in progress.
                    if (itsLoadingDocuments) {
                        Box(modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // Comparing with true makes a null list fall through to the empty message,
                        // the same as an empty one.
                        if (documents?.isNotEmpty() == true) {
                            // This gives the same value as the assignment above, recomputed for a
                            // non-empty list.
                            title = "$documentsText (${documents?.size ?: 0})"
                            documents?.let {
                                it.forEachIndexed { index, document ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(
                                            start = 16.dp,
                                            end = 16.dp,
                                            top = 8.dp,
                                            bottom = 8.dp
                                        ).clickable {
                                            // The row's only action is to publish the tapped
                                            // document on the model's openDocument state.
                                            model.openDocument.value = document
                                        }.semantics(mergeDescendants = false) {
                                            testTagsAsResourceId = true
                                            // The index makes each tag unique; for example, the
                                            // first row gets "recipientdetails_document0_link",
                                            // and testTagsAsResourceId exposes it as a resource id
                                            // to UI test tools.
                                            testTag = "recipientdetails_document$index" + "_link"
                                        },
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The weights 6, 1 and 1 split the row so the name takes
                                        // six eighths of the width, and the icon and extension
                                        // take one eighth each.
                                        Text(
                                            text = document.name,
                                            modifier = Modifier.weight(6f),
                                            color = bluePrimaryColor,
                                            style = MaterialTheme.typography.body1.copy(
                                                textDecoration = TextDecoration.Underline
                                            )
                                        )
                                        Icon(
                                            painter = painterResource(R.drawable.ic_document),
                                            contentDescription = context.getString(R.string.document),
                                            modifier = Modifier.weight(1f),
                                        )
                                        Text(
                                            text = document.extension.uppercase(),
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.body1
                                        )
                                    }
                                    // Dividers go only between rows, never after the last one, so
                                    // three documents get two dividers.
                                    if (index != it.size - 1) {
                                        Divider(
                                            modifier = Modifier.padding(start = 16.dp, end = 16.dp,
                                                top = 8.dp, bottom = 8.dp),
                                            color = slateColor, thickness = 0.5.dp
                                        )
                                    }
                                }
                            }
                        } else {
                            // This message is shown whenever loading is false and the list is null
                            // or empty.
                            Row(
                                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val message = context.getString(R.string.text_empty_message)
                                Text(
                                    text = message,
                                    modifier = Modifier.weight(1f).padding(bottom = 8.dp),
                                    color = slateColor,
                                    style = MaterialTheme.typography.subtitle1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
