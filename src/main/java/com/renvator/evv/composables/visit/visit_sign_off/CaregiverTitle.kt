/*
 * Draws the caregiver section heading in a lazy list item. The label comes from the given
 * terminology, or from a string resource when there is no terminology. The text is marked as an
 * accessibility heading and styled bold at 20sp in the slate color, with 24dp side padding and
 * 16dp top padding.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.Terminology

internal class CaregiverTitle(private  val terminology: Terminology?) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        (if (terminology != null) terminology.caregiver else stringResource(R.string.text_caregiver))?.run {
            Text(
                text = this,
                modifier = Modifier
                    .padding(start = 24.dp, end = 24.dp, top = 16.dp)
                    .semantics { heading() },
                style = TextStyle(
                    color = slateColor,
                    fontSize = 20.sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.lato_bold
                        )
                    )
                )
            )
        }
    }
}
