/*
 * Shows visits and activity events grouped by date in a lazy column, with a sticky date header for
 * each group. Each row is drawn as an activity or a visit row depending on its runtime type,
 * followed by a divider. The list scroll state and a remembered first index are passed to
 * shouldLoadMore, and a true result calls the view model's fetchAction. havePatient only selects
 * the prefix of the test identifiers.
 */
package com.renvator.evv.composables.visit.visit_calendar

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp

import com.renvator.evv.composables.theme.greyLightColor
import com.renvator.evv.extensions.shouldLoadMore
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.NewActivityViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

import java.util.Date

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MultiDateVisitCalendar(
    visitsViewModel: VisitsViewModel,
    activityViewModel: NewActivityViewModel,
    mapOfVisitsPerDate: Map<Date, List<VisitsViewModel.VisitInfoModel>>,
    havePatient: Boolean
) {
    val lazyListState = rememberLazyListState()
    // Remembered so it survives recomposition; it holds the first visible index at the time the
    // state was created and is handed to shouldLoadMore together with the live list state.
    val firstVisibleIndex = remember { mutableStateOf(lazyListState.firstVisibleItemIndex) }

    val recipientVisits = "recipientvisits"
    val visitsEvent = "visits_event"

    // Prefix for every identifier below, e.g. the header of the third date group is
    // "recipientvisits2_title" when havePatient is true.
    val identifierText = if (havePatient) recipientVisits else visitsEvent

    LazyColumn(
        contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, 0.dp),
        state = lazyListState,
    ) {
        // The map's iteration order sets the order of date groups on screen; i is the group index
        // used in identifiers.
        mapOfVisitsPerDate.entries.forEachIndexed { i, (key, value) ->
            stickyHeader {
                DateForVisitGroupItem(date = key, isDateVisible = true, identifier = "${identifierText}${i}_title")
            }

            items(
                count = value.size,
                key = { value[it].visit?.id ?: "${identifierText}${i}_${it}_novisit" },
            ) { index ->
                val item = value[index].visit
                // A null visit takes a slot but renders nothing, not even a divider.
                if (item != null) {
                    if (item is ActivityEvent) {
                        ActivityItem(
                            activity = item,
                            activityViewModel = activityViewModel,
                            identifier = "${identifierText}${i}_${index}"
                        )
                    }

                    if (item is Visit) {
                        VisitItem(
                            visit = item,
                            visitsViewModel = visitsViewModel,
                            identifier = "${identifierText}${i}_${index}"
                        )
                    }

                    Divider(
                        color = greyLightColor
                    )
                }
            }
        }
    }
    // This runs on every recomposition of this composable, not only on scroll events.
    lazyListState.shouldLoadMore(firstVisibleIndex).apply {
        if (this) {
            visitsViewModel.fetchAction.call()
        }
    }
}
