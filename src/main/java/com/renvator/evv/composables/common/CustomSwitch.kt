/*
 * Draws a pill-shaped offline-mode toggle whose state mirrors the view model's offlineModeState
 * flow, which is collected on each composition. A click runs toggle. When offline, toggle tries to
 * go online: it checks network reachability and, if the network is down, shows an error dialog
 * whose OK button restores offline mode. When online, it switches to offline and writes the result
 * to the view model and OfflineManager.isOfflineByUser. The thumb slides on a bias animated by
 * animateAlignmentAsState, and the colour, position and spoken status are read inverted from
 * switchOn, so the switch shows on while online.
 */
package com.renvator.evv.composables.common

import android.content.Context
import android.content.DialogInterface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.composables.theme.GreenLightColor
import com.renvator.evv.composables.theme.SecondaryTextColor
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.viewmodels.VisitsViewModel

/**
 * cornerSize is a percentage for RoundedCornerShape, so 50 gives fully round ends; context is cast
 * to FragmentActivity when the error dialog is shown.
 */
@Composable
fun CustomSwitch(
    width: Dp =72.dp,
    height: Dp = 40.dp,
    checkedTrackColor: Color = GreenLightColor,
    uncheckedTrackColor: Color = SecondaryTextColor,
    gapBetweenThumbAndTrackEdge: Dp = 8.dp,
    borderWidth: Dp = 4.dp,
    cornerSize: Int = 50,
    iconInnerPadding: Dp = 4.dp,
    thumbSize: Dp = 24.dp,
    viewModel: VisitsViewModel,
    context: Context
) {

    val interactionSource = remember { MutableInteractionSource() }

    // Seeded from the flow's current value so the first frame and the first animation target
    // agree.
    val switchOn = remember { mutableStateOf(viewModel.offlineModeState.value) }
    // switchOn false (online) targets bias 1f, the end edge; true (offline) targets -1f, the start
    // edge.
    val alignment = animateAlignmentAsState(if (!switchOn.value) 1f else -1f)

    // Reassigned from the collected flow on every composition, so any local write to switchOn
    // lasts only until the next recomposition.
    switchOn.value = viewModel.offlineModeState.collectAsState().value
    val title = LocalContext.current.getString(com.renvator.evv.R.string.title_offline_mode)
    val message = LocalContext.current.getString(com.renvator.evv.R.string.message_online_mode_unavailable)
    val toggleHint = LocalContext.current.getString(com.renvator.evv.R.string.voiceover_toggle_hint)

    // Toggle switch
    fun toggle() {

        if (switchOn.value) {

            val failureToGoOnline = {
                // reset back to offline
                viewModel.offlineModeState.value = true
            }

            // Set to online before the reachability check, so the flow reports online while the
            // dialog is open, until OK runs failureToGoOnline.
            viewModel.offlineModeState.value = false

            if (!OfflineManager.networkIsReachable(context)) {

                MessageBox.showError(context as FragmentActivity, message, title, com.renvator.evv.R.string.action_ok, DialogInterface.OnClickListener { _, _ ->
                    failureToGoOnline()
                })

                // switchOn is not changed in this branch, so this stores its current true value
                // and the user-offline flag stays set.
                OfflineManager.isOfflineByUser = switchOn.value
            }
            else {
                var value = false
                switchOn.value = value
                // Writes offlineMode, a separate field from offlineModeState, which was already
                // set to false above.
                viewModel.offlineMode.value = value
                OfflineManager.isOfflineByUser = value
            }
        }
        else {
            // Going offline needs no network check; switchOn becomes true and is copied to
            // offlineMode and isOfflineByUser.
            switchOn.value = !switchOn.value
            viewModel.offlineMode.value = switchOn.value
            OfflineManager.isOfflineByUser = switchOn.value
        }
    }

    Row(
        modifier = Modifier
            .size(width, height)
            .border(
                width = borderWidth,
                color = if (!switchOn.value) checkedTrackColor else uncheckedTrackColor,
                shape = RoundedCornerShape(cornerSize)
            )
            .semantics(mergeDescendants = true){
                // Merging descendants lets the thumb's content description be read as this
                // switch's label and state.
                role = Role.Switch
            }
             .clip(RoundedCornerShape(cornerSize))
            .background(if (!switchOn.value) checkedTrackColor else uncheckedTrackColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = toggleHint
            ) {
                // runs the toggle in a coroutine
                begin { toggle() }.end()
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The padding bounds the thumb's travel. With the defaults, the 72 dp row minus two 8 dp
        // gaps leaves 56 dp, so the 24 dp thumb moves 32 dp. Its left edge goes from 8 dp at bias
        // -1 to 40 dp at bias 1, and it sits 8 dp below the top of the 40 dp row.
        Box(
            modifier = Modifier
                .padding(
                    start = gapBetweenThumbAndTrackEdge,
                    end = gapBetweenThumbAndTrackEdge
                )
                .fillMaxSize(),
            contentAlignment = alignment.value,
        ) {
            // the thumb
            val contentDescriptionName = LocalContext.current.getString(com.renvator.evv.R.string.title_offline_mode)
            // Inverted like the colours: offline reads the off value and online reads the on
            // value.
            val status = if (switchOn.value) LocalContext.current.getString(com.renvator.evv.R.string.voiceover_off_value) else LocalContext.current.getString(com.renvator.evv.R.string.voiceover_on_value)

            // Padding applied after the background shrinks the painted icon inside the white
            // circle by iconInnerPadding on each side.
            Icon(
                painter = painterResource(id = R.drawable.ic_white_circle),
                contentDescription = "$contentDescriptionName, ${status}.",
                modifier = Modifier
                    .size(thumbSize)
                    .background(color = Color.White, shape = CircleShape)
                    .padding(iconInnerPadding),
                tint = Color.White,
            )
        }
    }
}

/**
 * Animates the bias toward each new target and derives a vertically centred BiasAlignment from it,
 * so the thumb slides rather than jumping.
 */
@Composable
private fun animateAlignmentAsState(
    targetBiasValue: Float,
): State<BiasAlignment> {
    val bias by animateFloatAsState(targetBiasValue)
    return derivedStateOf { BiasAlignment(horizontalBias = bias, verticalBias = 0f) }
}
