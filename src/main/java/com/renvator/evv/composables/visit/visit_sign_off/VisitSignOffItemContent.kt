/*
 * Renders one lazy-list row of the visit sign-off screen that previews the caregiver's captured
 * signature and offers an edit-signature link. The class holds two observable states and the view
 * model; its invoke function reads the states during composition, so Compose redraws the row
 * whenever either one changes. Nothing inside the row is drawn unless the caregiver is not
 * visually impaired and a signature bitmap exists. Tapping the link hands the view model to
 * CaregiverSignatureModalOpener, which serves as the click handler.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.blueEdit
import com.renvator.evv.composables.theme.textColorLightGray
import com.renvator.evv.viewmodels.PatientSignatureViewModel

/**
 * The constructor takes State and MutableState holders rather than plain values, so the row reads
 * the current value at each composition instead of a snapshot taken when the object was built.
 */
internal class VisitSignOffItemContent(private val caregiverIsVisuallyImpaired: MutableState<Boolean>,
                              private val signatureCaregiverBitmap: State<Bitmap?>,
                              private val visitSignOffViewModel: PatientSignatureViewModel) {

    /**
     * As an operator extension on LazyItemScope, this can only be called inside a lazy list item
     * block, where the instance is invoked like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The Row keeps its padding even when it has no children, so a hidden preview still leaves
        // a full-width strip 36 dp tall (16 top plus 20 bottom).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // The signature preview is shown only for caregivers who are not visually impaired
            if (!caregiverIsVisuallyImpaired.value) {
                // Copying the state into a local val lets the null check smart-cast it, because a
                // State's value property cannot be smart-cast directly.
                val bitmap: Bitmap? = signatureCaregiverBitmap.value
                if (bitmap != null) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The bordered white box spans the whole width and frames the preview, so
                        // the signature sits on a white card however wide the row is.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(1f)
                                .background(Color.White)
                                .border(
                                    BorderStroke(1.dp, textColorLightGray),
                                    RoundedCornerShape(4.dp)
                                ),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The image takes half the box width at a fixed 50 dp height, centred.
                            // With a null content description, accessibility services skip it.
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth(0.5f)
                                    .background(Color.White)
                                    .height(50.dp)
                                    .align(Alignment.Center),
                            )
                        }

                        // The CaregiverSignatureModalOpener is built during composition and
                        // becomes the click handler, so it is rebuilt on every recomposition.
                        Text(
                            text = stringResource(id = R.string.action_edit_signature),
                            modifier = Modifier
                                .padding(start = 24.dp, top = 16.dp, end = 24.dp)
                                .clickable(onClick = CaregiverSignatureModalOpener(visitSignOffViewModel)),
                            style = TextStyle(
                                color = blueEdit,
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.lato_bold)),
                                textDecoration = TextDecoration.Underline
                            )
                        )
                    }
                }
            }
        }// caregiverSignature
    }
}
