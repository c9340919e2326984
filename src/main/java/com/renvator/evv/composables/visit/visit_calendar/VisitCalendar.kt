/*
 * Shows visits grouped by date inside a pull-to-refresh container, with both the visit map and the
 * refreshing flag collected from VisitsViewModel as state. A non-empty map goes to
 * MultiDateVisitCalendar; an empty one shows a placeholder chosen by havePatient. Pulling calls
 * refresh on the view model.
 */
package com.renvator.evv.composables.visit.visit_calendar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvator.evv.composables.common.EmptyContent
import com.renvator.evv.composables.common.SwipeRefresh
import com.renvator.evv.viewmodels.NewActivityViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

@Composable
fun VisitCalendar(
    visitsViewModel: VisitsViewModel,
    activityViewModel: NewActivityViewModel,
    havePatient: Boolean,
) {

    val mapOfVisitsPerDate by visitsViewModel.mapOfVisitsPerDate.collectAsState()

    val lastRecipientId = visitsViewModel.lastRecipientId
    val isRefreshing by visitsViewModel.isRefreshing.collectAsState()

    // The container padding and the indicator padding swap: a null lastRecipientId gives the
    // container 48dp and the indicator 0dp, and a non-null one gives 0dp and 48dp. Either way the
    // indicator sits 48dp below the top.
    val topPadding = if (lastRecipientId != null) {
        0.dp
    } else {
        48.dp
    }

    val paddingValues = PaddingValues(top = if (lastRecipientId != null) 48.dp else 0.dp)

    SwipeRefresh(
        onRefresh = {
            visitsViewModel.refresh()
        },
        modifier = Modifier.padding(top = topPadding),
        indicatorPadding = paddingValues,
        isRefreshing = isRefreshing,
    ) {
        if (mapOfVisitsPerDate.isNotEmpty()) {
            MultiDateVisitCalendar(visitsViewModel, activityViewModel, mapOfVisitsPerDate, havePatient)
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // fillParentMaxSize stretches this single item to the list's viewport, so the
                // placeholder fills the whole refresh area.
                item {
                    EmptyContent(
                        modifier = Modifier.fillParentMaxSize(),
                        identifier = if(havePatient)
                            "recipientsvisits_event_empty"
                        else
                            "visits_event_empty",
                    )
                }
            }
        }
    }
}
