/*
 * Builds the help center as one lazy list, choosing each row by its item. Items with an action
 * become tappable section rows; the rest become collapsed expandable cards with a web view inside.
 * Every title first goes through Terminology.apply, and every item row is followed by a divider.
 * The two private row composables only draw and report taps. The work itself stays with each
 * item's action and the view model's callToSupport.
 */
package com.renvator.evv.composables.screens

import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.renvator.evv.R
import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.composables.common.WebViewStringContent
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.greySemiLightColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.typecode.HelpCenterItem
import com.renvator.evv.viewmodels.VisitsViewModel

/**
 * The help center: one row per item. An item with an action (a section) is a row that runs it
 * when tapped; any other item is an expandable card whose HTML content is shown in a web view,
 * with its talkback text as what screen readers read. The recipient terminology replaces the word
 * for the recipient in the titles. When support can be called, the list ends with the support
 * number, which asks the view model to call it (callToSupport).
 */
@Composable
fun HelpCenter(
    homeViewModel: VisitsViewModel,
    items: List<HelpCenterItem>,
    activity: FragmentActivity,
    recipientTerminology: String?,
    hasCareRecordSupportForCall: Boolean
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGreyColor)
    ) {
        // The title is recomputed through Terminology.apply each time this row composes, so it
        // follows the current recipientTerminology.
        items(items) { item ->
            val title = Terminology.apply(recipientTerminology, item.name)
            if (item.hasAction) {
                HelpCenterSectionRow(title, item.action)
            } else {
                // defaultState false means every card starts collapsed; the web view is composed
                // only inside the card's content.
                ExpandableCard(
                    sectionName = title,
                    defaultState = false,
                    backgroundForContent = Color.White
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .semantics(mergeDescendants = true) {
                                contentDescription = item.talkbackContent
                            }
                    ) {
                        WebViewStringContent(item.htmlContent, activity, WebViewClient())
                    }
                }
            }
            // Drawn after both kinds of row, so a divider also separates the last item from the
            // support row.
            Divider(color = greySemiLightColor, thickness = 1.dp)
        }
        // Added as one more lazy item, so the support number scrolls with the list and shows only
        // when hasCareRecordSupportForCall is true.
        if (hasCareRecordSupportForCall) {
            item {
                HelpCenterCallSupport { homeViewModel.callToSupport.call() }
            }
        }
    }
}

/** A section of the help center: its title and a chevron; tapping it opens the section. */
@Composable
private fun HelpCenterSectionRow(title: String, action: () -> Unit) {
    // The background comes before clickable and padding comes after it, so the whole padded white
    // area is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = action)
            .semantics { role = Role.Button }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the leftover width, which keeps the chevron at the end
        // and wraps long titles.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = slateColor,
            style = MaterialTheme.typography.subtitle1
        )
        // With no description the chevron stays out of what is read, and only the title is spoken.
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron_right),
            contentDescription = null,
            tint = bluePrimaryColor
        )
    }
}

/** The support phone number; tapping it calls support. */
@Composable
private fun HelpCenterCallSupport(onCall: () -> Unit) {
    val supportNumber = stringResource(id = R.string.support_number)
    // onClickLabel is the action screen readers announce for the tap, and the icon adds no
    // description of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = stringResource(id = R.string.voiceover_call_hint), onClick = onCall)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_phone),
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
            tint = bluePrimaryColor
        )
        Text(
            text = supportNumber,
            color = bluePrimaryColor,
            style = MaterialTheme.typography.subtitle1.copy(textDecoration = TextDecoration.Underline)
        )
    }
}
