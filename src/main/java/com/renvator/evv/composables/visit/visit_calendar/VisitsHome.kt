/*
 * Renders the visits home screen as one pull-to-refresh list. VisitsHome collects the view model's
 * visit map, refresh flag and weekly stats as Compose state and passes them to visitsHomeContent.
 * That function emits the header items (today's date, the sync and online card, the weekly stats
 * card and the upcoming-visits divider), then a card for each visit or activity entry. WeeklyStats
 * lays out three columns, each with two cells: WeeklyStatElement draws the icon and title and
 * carries the value for accessibility, while WeeklyStatValue shows the visible number, or a
 * spinner while the stats load. Paging is driven from composition: once the list is built,
 * VisitsHome asks the list state whether to load more and, if so, triggers the view model's fetch
 * action.
 */
package com.renvator.evv.composables.visit.visit_calendar

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomSwitch
import com.renvator.evv.composables.common.SwipeRefresh
import com.renvator.evv.composables.theme.BackgroundGreyColor
import com.renvator.evv.composables.theme.GreenLightColor
import com.renvator.evv.composables.theme.GreySemiLightColor
import com.renvator.evv.composables.theme.SecondaryTextColor
import com.renvator.evv.composables.theme.SlateColor
import com.renvator.evv.extensions.shouldLoadMore
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.NewActivityViewModel
import com.renvator.evv.viewmodels.VisitsViewModel
import java.text.SimpleDateFormat
import java.util.Date

/**
 * All three flows are read with collectAsState, so any new value from the view model recomposes
 * this screen and rebuilds the list items from the latest map and stats.
 */
@Composable
fun VisitsHome(
    homeViewModel: VisitsViewModel,
    activityViewModel: NewActivityViewModel,
    context: Context
) {
    val mapOfVisitsPerDate by homeViewModel.mapOfVisitsPerDate.collectAsState()
    val isRefreshing by homeViewModel.isRefreshing.collectAsState()
    val weeklyStats by homeViewModel.weeklyStats.collectAsState()
    // The 48dp offset goes to exactly one of the two paddings. Outside today's schedule, with no
    // lastRecipientId, the whole refresh container is pushed down 48dp and the indicator gets 0.
    // In the other two cases (today's schedule, or a lastRecipientId set) the container stays at 0
    // and only the refresh indicator is pushed down 48dp. Keep the two expressions in step when
    // changing either.
    val topPadding = if (!homeViewModel.isTodaySchedule()) {
        if (homeViewModel.lastRecipientId != null) {
            0.dp
        } else {
            48.dp
        }
    } else {
        0.dp
    }
    val listTopPadding = if (!homeViewModel.isTodaySchedule()) {
        if (homeViewModel.lastRecipientId != null) {
            48.dp
        } else {
            0.dp
        }
    } else {
        48.dp
    }
    // Hoisted so that the same state drives both the LazyColumn and the load-more check below.
    val lazyListState = rememberLazyListState()

    // Remembered index used to decide when more visits should be fetched
    val firstVisibleIndex = remember { mutableStateOf(lazyListState.firstVisibleItemIndex) }

    // Pulling down calls refresh() on the view model; the spinner follows isRefreshing, so it
    // stays visible until the view model clears that flow.
    SwipeRefresh(
        onRefresh = { homeViewModel.refresh() },
        isRefreshing = isRefreshing,
        modifier = Modifier.padding(top = topPadding),
        indicatorPadding = PaddingValues(top = listTopPadding)
    ) {
        LazyColumn(
            state = lazyListState,
            contentPadding = PaddingValues(
                top = 0.dp
            ),
        ) {

            visitsHomeContent(
                homeViewModel,
                context,
                weeklyStats,
                mapOfVisitsPerDate,
                activityViewModel
            )

        }

        // This check runs in the composition body, not in an effect, so every recomposition of
        // this block while shouldLoadMore returns true invokes the fetch action again; repeated
        // calls are possible.
        if (lazyListState.shouldLoadMore(firstVisibleIndex)) {
            homeViewModel.fetchAction.call()
        }
    }
}

/**
 * Shows the text_today string, a dash, and the current date in the "EEE, MMM d" pattern, centered
 * on the grey background.
 */
@Composable
fun DateHeader() {
    // remember keeps one SimpleDateFormat for the life of this composable, so the pattern is not
    // reparsed on recomposition. Utils.currentLocale is read only at first composition, so a later
    // locale change shows only after the header leaves and re-enters composition.
    val dateFormat = remember {
        mutableStateOf(SimpleDateFormat("EEE, MMM d", Utils.currentLocale))
    }
    Row {
        Box(
            modifier = Modifier
                .background(color = BackgroundGreyColor)
                .fillMaxWidth()
        ) {
            // Date() is taken at composition time, so the shown day only advances when this item
            // recomposes.
            val strToday =
                LocalContext.current.getString(R.string.text_today) + " - " + dateFormat.value.format(
                    Date()
                )

            // Every period is removed. A locale whose abbreviations end with a dot, such as a
            // weekday written "lun.", shows "lun"; any period inside the text_today string is
            // removed too.
            Text(
                strToday.replace(".", ""),
                modifier = Modifier
                    .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)
                    .background(color = BackgroundGreyColor)
                    .align(Alignment.Center),
                color = SlateColor,
                style = MaterialTheme.typography.body1,
            )
        }
    }
}

/**
 * A 60dp card that reports whether data is synced and hosts the online switch; offlineModeState
 * decides which status icon and spoken answer are shown.
 */
@Composable
fun OfflineHeader(homeViewModel: VisitsViewModel, context: Context) {
    val offlineMode by homeViewModel.offlineModeState.collectAsState()

    Row {
        Card(
            modifier = Modifier
                .background(
                    color = BackgroundGreyColor,
                )
                .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 4.dp)
                .fillMaxWidth()
                .height(60.dp),
            shape = RoundedCornerShape(8.dp),
            elevation = 4.dp,
        ) {

            Row(
                modifier = Modifier
                    .background(
                        color = Color.White

                    )
                    .fillMaxHeight()
                    .align(Alignment.CenterVertically),
            ) {
                // mergeDescendants makes the label and the icon one accessibility node, so a
                // screen reader reads the synced label together with the icon's yes or no
                // description.
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {}
                ) {
                    val strData = LocalContext.current.getString(R.string.text_data_synced)
                    Text(
                        text = strData,
                        modifier = Modifier
                            .fillMaxHeight()
                            .wrapContentHeight()
                            .padding(10.dp),
                        color = SlateColor,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.body1,
                    )

                    // offlineMode true means not synced: the disabled icon with the "no"
                    // description. false gives the enabled icon with "yes".
                    val painter = if (offlineMode) {
                        painterResource(id = R.drawable.ic_status_disabled)
                    } else {
                        painterResource(id = R.drawable.ic_status_enabled)
                    }

                    val message = if (offlineMode) {
                        LocalContext.current.getString(R.string.action_no)
                    } else {
                        LocalContext.current.getString(R.string.action_yes)
                    }

                    Icon(
                        painter = painter,
                        contentDescription = message,
                        modifier = Modifier
                            .fillMaxHeight()
                            .wrapContentHeight()
                            .padding(end = 4.dp)
                            .size(20.dp),
                        tint = SlateColor
                    )
                }

                // The weighted spacer takes all free width, pushing the online label and the
                // switch to the card's end.
                Spacer(
                    modifier = Modifier.weight(1f)
                )

                val strOn = LocalContext.current.getString(R.string.text_online)
                Text(
                    text = strOn,
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight()
                        .padding(10.dp),
                    color = SlateColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.subtitle1,
                )


                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight()
                        .padding(end = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {

                    // The switch receives the view model and context directly, so toggling is
                    // handled inside CustomSwitch rather than through a callback here.
                    CustomSwitch(
                        width = 50.dp,
                        height = 30.dp,
                        checkedTrackColor = GreenLightColor,
                        uncheckedTrackColor = SecondaryTextColor,
                        gapBetweenThumbAndTrackEdge = 0.dp,
                        borderWidth = 1.dp,
                        thumbSize = 30.dp,
                        viewModel = homeViewModel,
                        context = context
                    )
                }
            }
        }
    }
}

/**
 * Cells are matched by position. The Triple's first value is the scheduled-visit count (Int), the
 * second the worked hours and the third the scheduled hours (Doubles). The same member goes to the
 * title row and the value row of each column, and each cell has weight 1f, so the three columns
 * split the width equally.
 */
@Composable
fun WeeklyStats(weeklyStats: Triple<Int, Double, Double>, homeViewModel: VisitsViewModel) {
    // One loading flag drives every cell, so all three values switch between spinner and number
    // together.
    val itsLoadingWeeklyStats by homeViewModel.itsLoadingWeeklyStats.collectAsState()

    Card(
        modifier = Modifier
            .background(
                color = BackgroundGreyColor
            )
            .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        shape = RoundedCornerShape(8.dp),
        elevation = 4.dp,
    ) {
        Column(
            modifier = Modifier
                .background(
                    color = Color.White
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
            ) {
                Text(
                    text = LocalContext.current.getString(R.string.text_weekly_stats),
                    color = SlateColor,
                    style = MaterialTheme.typography.body1
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 10.dp),
            ) {
                WeeklyStatElement(
                    title = LocalContext.current.getString(R.string.text_scheduled_visits),
                    unitaryStat = weeklyStats.first,
                    modifier = Modifier.weight(1f),
                    itsLoadingWeeklyStats = itsLoadingWeeklyStats,
                    icon = R.drawable.ic_location
                )

                WeeklyStatElement(
                    title = LocalContext.current.getString(R.string.text_total_worked_hours),
                    decimalStat = weeklyStats.second,
                    modifier = Modifier.weight(1f),
                    itsLoadingWeeklyStats = itsLoadingWeeklyStats,
                    icon = R.drawable.ic_person_hands
                )

                WeeklyStatElement(
                    title = LocalContext.current.getString(R.string.text_total_scheduled_hours),
                    decimalStat = weeklyStats.third,
                    modifier = Modifier.weight(1f),
                    itsLoadingWeeklyStats = itsLoadingWeeklyStats,
                    icon = R.drawable.ic_clock
                )
            }

            // The visible numbers live in this row; the values passed to the title row above are
            // only exposed to accessibility.
            Row(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 10.dp),
            ) {
                WeeklyStatValue(
                    unitaryStat = weeklyStats.first,
                    modifier = Modifier.weight(1f),
                    itsLoadingWeeklyStats = itsLoadingWeeklyStats
                )

                WeeklyStatValue(
                    decimalStat = weeklyStats.second,
                    modifier = Modifier.weight(1f),
                    itsLoadingWeeklyStats = itsLoadingWeeklyStats
                )

                WeeklyStatValue(
                    decimalStat = weeklyStats.third,
                    modifier = Modifier.weight(1f),
                    itsLoadingWeeklyStats = itsLoadingWeeklyStats
                )
            }
        }

    }
}

/**
 * The divider and the label share one centered Box. The label's grey background, widened by the
 * two spaces in its text, covers the middle of the line, so it reads as a rule broken by the
 * title.
 */
@Composable
fun UpcomingVisitsHeader() {
    Row {
        Box(
            modifier = Modifier
                .background(color = BackgroundGreyColor)
                .fillMaxWidth()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                ) {
                    Divider(
                        color = GreySemiLightColor,
                        thickness = 1.dp,
                    )
                }
                val strUpVisits = LocalContext.current.getString(R.string.text_upcoming_visits)
                Text(
                    text = "  $strUpVisits  ",
                    modifier = Modifier
                        .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)
                        .align(Alignment.Center)
                        .background(color = BackgroundGreyColor),
                    color = SlateColor,
                    style = MaterialTheme.typography.body1
                )
            }
        }
    }
}

/**
 * Draws a 34dp icon from a drawable resource id, tinted with the secondary text color, with a 4dp
 * gap after it.
 */
@Composable
fun IconStat(icon: Int, contentDescription: String) {
    Icon(
        painter = painterResource(id = icon),
        contentDescription = contentDescription,
        modifier = Modifier
            .padding(end = 4.dp)
            .size(34.dp),
        tint = SecondaryTextColor
    )
}

/**
 * A cell takes either unitaryStat or decimalStat. A negative unitaryStat (default -1) marks it as
 * unset and switches the cell to decimalStat.
 */
@Composable
fun WeeklyStatElement(
    title: String,
    unitaryStat: Int = -1,
    decimalStat: Double = -1.0,
    modifier: Modifier,
    itsLoadingWeeklyStats: Boolean,
    icon: Int
) {
    // Merging descendants folds the title and the hidden value below into one node, so a screen
    // reader announces the title with its number.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {}
    ) {
        Row {
            IconStat(
                icon = icon,
                ""
            )
            Text(
                text = title,
                color = SecondaryTextColor,
                fontSize = 14.sp,
                style = MaterialTheme.typography.body1
            )
        }
        if (!itsLoadingWeeklyStats) {
            // This formatting rule is duplicated in WeeklyStatValue, so change both together. 8.0
            // gives intPart 8 and 8.0 % 8 = 0.0, shown as "8". 7.5 gives 7.5 % 7 = 0.5, shown as
            // "7.5". 0.5 gives intPart 0, and 0.5 % 0 is NaN, which never equals 0.0, so "0.5" is
            // shown. The zero check comes first because 0.0 % 0 is also NaN and would otherwise
            // print "0.0". With neither stat passed, -1.0 % -1 is -0.0, which equals 0.0, so "-1"
            // is shown.
            val unitToShow = if (unitaryStat < 0) {
                if (decimalStat == 0.0) {
                    "0"
                } else {
                    val intPart = decimalStat.toInt()
                    if (decimalStat % intPart == 0.0) {
                        intPart.toString()
                    } else {
                        decimalStat.toString()
                    }
                }
            } else {
                unitaryStat.toString()
            }
            // White 1sp text on the white card is effectively invisible. It lets the merged
            // semantics carry the value, and its contentDescription is set to the same string.
            Text(
                text = unitToShow,
                modifier = Modifier.semantics(properties = {
                    contentDescription = unitToShow
                }),
                color = Color.White,
                fontSize = 1.sp
            )
        }
    }
}

/**
 * Uses the same sentinel and formatting as WeeklyStatElement, drawn as the large 28sp visible
 * number, or as a centered CircularProgressIndicator while the stats load.
 */
@Composable
fun WeeklyStatValue(
    unitaryStat: Int = -1,
    decimalStat: Double = -1.0,
    modifier: Modifier,
    itsLoadingWeeklyStats: Boolean
) {
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {}
    ) {
        if (itsLoadingWeeklyStats) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(1f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            val strText = if (unitaryStat < 0) {
                if (decimalStat == 0.0) {
                    "0"
                } else {
                    val intPart = decimalStat.toInt()
                    if (decimalStat % intPart == 0.0) {
                        intPart.toString()
                    } else {
                        decimalStat.toString()
                    }
                }
            } else {
                unitaryStat.toString()
            }

            Text(
                text = strText,
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .semantics {},
                color = SlateColor,
                fontSize = 28.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.subtitle1
            )
        }
    }
}

/**
 * The items of the home list: the today header (for today's schedule), the offline header, the
 * weekly stats and the upcoming-visits header, then a card for each visit or activity, date by
 * date in the map's order.
 */
fun LazyListScope.visitsHomeContent(
    homeViewModel: VisitsViewModel,
    context: Context,
    weeklyStats: Triple<Int, Double, Double>,
    mapOfVisitsPerDate: Map<Date, List<VisitsViewModel.VisitInfoModel>>,
    activityViewModel: NewActivityViewModel
) {
    // The header items come first, so the first visit card sits at list index 4 on today's
    // schedule and at index 3 otherwise. The visit items below are keyed by visit id, or by group
    // and position when the visit is null. LazyColumn rejects duplicate keys, so ids must be
    // unique across all date groups. A null visit still takes a slot but draws nothing.
    if (homeViewModel.isTodaySchedule()) {
        item { DateHeader() }
    }
    item { OfflineHeader(homeViewModel, context) }
    // The stats item receives the Triple collected in VisitsHome, so it redraws when weeklyStats
    // emits a new value.
    item { WeeklyStats(weeklyStats, homeViewModel) }
    item { UpcomingVisitsHeader() }

    // Test identifiers combine the date group's and the item's indexes, e.g. "home_event1_3".
    mapOfVisitsPerDate.entries.forEachIndexed { i, (_, value) ->
        items(
            count = value.size,
            key = { value[it].visit?.id ?: "home_event${i}_${it}_novisit" },
        ) { index ->
            when (val item = value[index].visit) {
                is ActivityEvent -> ActivityItemHome(
                    activity = item,
                    activityViewModel = activityViewModel,
                    identifier = "home_event${i}_${index}"
                )
                is Visit -> VisitItemHome(
                    visit = item,
                    homeViewModel = homeViewModel,
                    identifier = "home_event${i}_${index}"
                )
                else -> {}
            }
        }
    }
}
