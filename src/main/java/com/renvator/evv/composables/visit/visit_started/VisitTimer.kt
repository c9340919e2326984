/*
 * Draws the started visit's elapsed-time bar: a centred clock icon and the time, in white on the
 * primary blue. It recomposes whenever the view model's counter changes. The composable only reads
 * the counter and never starts or stops it.
 */
package com.renvator.evv.composables.visit.visit_started

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.viewmodels.VisitStartedViewModel

/**
 * The bar on top of a started visit with the time elapsed since it started, "HH : MM : SS". The
 * text is the view model's counter; the screen starts the counting (updateCounter) and stops it
 * (cancelCounter).
 */
@Composable
fun VisitTimer(visitStartedViewModel: VisitStartedViewModel) {
    // collectAsState without an initial value reads the flow's current value at once, then
    // recomposes on each new one.
    val counter by visitStartedViewModel.counter.collectAsState()
    // Full width with centred arrangement keeps the icon and time together in the middle, whatever
    // the text's length.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bluePrimaryColor)
            .padding(top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative: with no description, screen readers read only the time.
        Icon(
            painter = painterResource(id = R.drawable.ic_clock),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 8.dp)
                .size(20.dp),
            tint = Color.White
        )
        Text(
            text = counter,
            color = Color.White,
            style = MaterialTheme.typography.h6
        )
    }
}
