/*
 * Wraps the Accompanist SwipeRefresh with the stock indicator, its library-supplied trigger
 * distance and indicator clipping to the given padding; the caller's isRefreshing flag drives what
 * is shown.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

@Composable
fun SwipeRefresh(
    onRefresh: () -> Unit,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
    indicatorPadding: PaddingValues = PaddingValues(),
    content: @Composable () -> Unit,
) {
    // The remembered state survives recomposition and picks up each new isRefreshing value, so the
    // indicator follows the caller.
    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = isRefreshing)

    SwipeRefresh(
        modifier = modifier,
        state = swipeRefreshState,
        onRefresh = remember(onRefresh) { { onRefresh() } },
        indicatorPadding = indicatorPadding,
        indicator = { state, trigger ->
            SwipeRefreshIndicator(state = state, refreshTriggerDistance = trigger)
        },
        clipIndicatorToPadding = true,
        content = content
    )
}
