/*
 * Renders one list row where the caregiver's visual-impairment flag is toggled, keeping a shared
 * MutableState and the view model's isCareGiverVisuallyImpaired in step on every change. The row
 * owns the click and the spoken description, while the checkbox and its text are hidden from
 * accessibility services, so a screen reader announces the row once. The caregiver word comes from
 * the terminology when one is given, otherwise from a string resource.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.greenLightColor
import com.renvator.evv.models.Terminology
import com.renvator.evv.viewmodels.PatientSignatureViewModel

internal class CaregiverSignOffItem(
    private val caregiverIsVisuallyImpaired: MutableState<Boolean>,
    private val terminology: Terminology?,
    private val visitSignOffViewModel: PatientSignatureViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The spoken prefix follows the current flag, so the description changes on the
        // recomposition after each toggle.
        val note = if (caregiverIsVisuallyImpaired.value)
            stringResource(R.string.voiceover_checked_label)
        else
            stringResource(R.string.voiceover_not_checked_label)
        // If terminology is present but its caregiver value is null, caregiverLabel is null, and
        // then both the spoken label and the visible text are dropped.
        val caregiverLabel =
            if (terminology != null) terminology.caregiver else stringResource(R.string.text_caregiver)
        // Spoken description: current checked state followed by the checkbox text
        val label = caregiverLabel?.let { c ->
            "${note}. ${
            stringResource(
                R.string.text_check_if_caregiver_skin_blind,
                c.lowercase()
            )
        }"
        }

        Row(
            modifier = Modifier
                .padding(start = 24.dp, top = 8.dp, end = 24.dp)
                .clickable(
                    onClickLabel = stringResource(R.string.voiceover_toggle_hint),
                    onClick = {
                        caregiverIsVisuallyImpaired.value = !caregiverIsVisuallyImpaired.value
                        visitSignOffViewModel.isCareGiverVisuallyImpaired =
                            caregiverIsVisuallyImpaired.value

                    }
                )
                .semantics(
                    properties = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
                        {
                            // The enclosing remember is keyed on label, so this lambda is rebuilt
                            // only when the checked state or the caregiver word changes; a null
                            // label sets no contentDescription.
                            label?.let { contentDescription = it }
                        }
                    }
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Unlike the row, the checkbox sets the value it is given rather than flipping, and
            // mirrors it into the view model the same way.
            Checkbox(
                checked = caregiverIsVisuallyImpaired.value,
                onCheckedChange = { isChecked ->
                    caregiverIsVisuallyImpaired.value = isChecked
                    visitSignOffViewModel.isCareGiverVisuallyImpaired =
                        isChecked

                },
                modifier = Modifier.semantics {
                    // Hidden so the screen reader reads only the row's combined description, not
                    // the checkbox on its own.
                    invisibleToUser()
                },
                colors = CheckboxDefaults.colors(
                    checkedColor = greenLightColor
                )
            )
            caregiverLabel?.let {
                Text(
                    text = stringResource(
                        R.string.text_check_if_caregiver_skin_blind,
                        it.lowercase()
                    ),
                    modifier = Modifier.semantics {
                        // The visible text uses the same string and lowercased word as the spoken
                        // label, so the two stay in step.
                        invisibleToUser()
                    }
                )
            }
        }
    }
}
