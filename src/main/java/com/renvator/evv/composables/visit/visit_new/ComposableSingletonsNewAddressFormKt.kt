/*
 * Holds one composable lambda, created once as a property of this object, that renders a centred
 * warning banner whose text comes from the warning_new_address_override_message string resource.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.warning_background

internal object ComposableSingletonsNewAddressFormKt {
    val overrideWarningBanner: @Composable () -> Unit =
        @Composable {
            // The Box only wraps its content, so its warning background covers just the text and
            // that text's padding rather than stretching to fill the parent.
            Box(
                modifier = Modifier
                    .wrapContentSize()
                    .background(warning_background),
                contentAlignment = Alignment.Center
            ) {
                // The background comes after the padding, so it paints only the text area inside
                // the 30 dp horizontal and 10 dp vertical inset, and the Box's own background
                // fills the padding around it.
                Text(
                    text = stringResource(id = R.string.warning_new_address_override_message),
                    modifier = Modifier
                        .padding(
                            horizontal = 30.dp,
                            vertical = 10.dp
                        )
                        .background(warning_background),
                    fontWeight = FontWeight.W800,
                    textAlign = TextAlign.Center,
                )
            }
        }
}
