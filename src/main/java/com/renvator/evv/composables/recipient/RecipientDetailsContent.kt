/*
 * Shows a recipient's date of birth and gender, driven by two Compose State holders passed to the
 * constructor. Content reads the loading flag first and shows only a centered spinner while it is
 * true. Otherwise it reads the patient state and builds rows from it. Because both values are read
 * inside Content, a change to either state triggers recomposition.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.CenteredLoading
import com.renvator.evv.composables.common.LabelText
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.Patient
import com.renvator.evv.utils.Utils

/**
 * The State objects themselves are kept rather than their values, so each recomposition reads the
 * latest loading flag and patient.
 */
internal class RecipientDetailsContent(
    private val itsLoadingAdvanceInfo: State<Boolean>,
    private val advancedPatientInfoRetrieved: State<Patient?>
) {

    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the loading flag is read in this branch, so the patient may still be null or
            // stale while the spinner shows.
            if (itsLoadingAdvanceInfo.value) {
                CenteredLoading()
            } else {
                // Labels come from LocalContext at composition time, so they follow the device
                // locale.
                val dobLabel = LocalContext.current.getString(R.string.text_date_of_birth)
                // Both the visible text and the spoken description format the same date with the
                // same pattern. Only their label prefix differs.
                val dob = "$dobLabel ${
                    Utils.formatDate(
                        "MM/dd/yyy",
                        advancedPatientInfoRetrieved.value?.dateOfBirth
                    )
                }"
                val dobDescLabel =
                    LocalContext.current.getString(R.string.voiceover_date_of_birth_label)
                val dobDesc = "$dobDescLabel ${
                    Utils.formatDate(
                        "MM/dd/yyy",
                        advancedPatientInfoRetrieved.value?.dateOfBirth
                    )
                }"
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A weight of 1 makes the text take all remaining width in the row.
                    Text(
                        text = dob,
                        modifier = Modifier
                            .weight(1.0f)
                            // Screen readers use the voiceover label instead of the visible text
                            .semantics(mergeDescendants = false) {
                                contentDescription = dobDesc
                            },
                        color = slateColor,
                        style = MaterialTheme.typography.subtitle1
                    )
                }
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The match is an exact, case-sensitive string comparison. "FEMALE", a null
                    // sex or a null patient all fall through to text_unknown.
                    val gender = when (advancedPatientInfoRetrieved.value?.sex?.description) {
                        "Male" -> LocalContext.current.getString(R.string.text_male)
                        "Female" -> LocalContext.current.getString(R.string.text_female)
                        else -> LocalContext.current.getString(R.string.text_unknown)
                    }
                    // The label and the already localized gender value are passed separately to
                    // LabelText.
                    LabelText(
                        label = LocalContext.current.getString(R.string.text_gender),
                        value = gender
                    )
                }
            }
        }
    }

}
