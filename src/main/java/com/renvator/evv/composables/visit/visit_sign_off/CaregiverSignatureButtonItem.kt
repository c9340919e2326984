/*
 * Shows the caregiver's capture-signature button only while no caregiver signature bitmap exists;
 * once a bitmap is present, the item composes nothing. A click opens the caregiver signature modal
 * through CaregiverSignatureModalOpener, and the button is disabled while the visually-impaired
 * flag is true.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.theme.blueDisabledColor
import com.renvator.evv.viewmodels.PatientSignatureViewModel

internal class CaregiverSignatureButtonItem(
    private val caregiverIsVisuallyImpaired: MutableState<Boolean>,
    private val signatureCaregiverBitmap: State<Bitmap?>,
    private val visitSignOffViewModel: PatientSignatureViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The elvis means CustomButton is called only when the bitmap value is null; the result of
        // the expression is discarded.
        signatureCaregiverBitmap.value
            ?: CustomButton(
                title = stringResource(R.string.action_capture_signature),
                onClick = CaregiverSignatureModalOpener(visitSignOffViewModel),
                color = MaterialTheme.colors.primary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 8.dp, end = 24.dp),
                customDisabledColor = blueDisabledColor,
                customDisabledTextColor = Color.White,
                enabled = !caregiverIsVisuallyImpaired.value
            )
    }
}
