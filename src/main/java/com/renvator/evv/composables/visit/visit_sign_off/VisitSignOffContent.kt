/*
 * Renders the sign-off section for the patient at position `index` of a visit. It draws a divider,
 * a read-only card for each saved care plan, and the signature description and recipient heading.
 * Caregivers also get a signer dropdown, an optional no-signature reason dropdown, and either a
 * capture button or the captured signature with an edit link. Per-index signer and reason state
 * lives in VisitServiceViewModel, while PatientSignatureViewModel supplies the signer and reason
 * lists and receives the selected-signer and selected-reason actions. Defaults are written into
 * both view models during composition, before the dropdowns read them back. `index` must therefore
 * be valid for currentSigners, currentReasonsSelected, recipientsSignatures and visit.patients.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.common.DashLine
import com.renvator.evv.composables.common.DropDownButton
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.composables.common.EmptyDropDownButton
import com.renvator.evv.composables.theme.blueDisabledColor
import com.renvator.evv.composables.theme.blueEdit
import com.renvator.evv.composables.theme.greySemiLightColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.theme.textColorLightGray
import com.renvator.evv.composables.visit.services.ServiceNotEditable
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.Signer
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.Visit
import com.renvator.evv.models.enums.Role
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

import kotlin.Pair
import kotlin.Triple

internal class VisitSignOffContent(
    private val services: List<SavedCarePlan>,
    private val role: Role,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val index: Int,
    private val patient: Patient,
    private val patientNoteViewModel: PatientNoteViewModel,
    private val requiresAllTaskToBeMarked: Boolean,
    private val formattedSignatureDescription: AnnotatedString,
    private val terminology: Terminology?,
    private val visitSignOffViewModel: PatientSignatureViewModel,
    private val visit: Visit,
    private val selectedSignerIndex: MutableState<Int>,
    private val noSignForRecipientReasons: State<List<Reason>?>,
    private val recipientsSignatures: List<Bitmap?>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column {
      Divider(
          startIndent = 0.dp,
          thickness = 0.5.dp,
          color = greySemiLightColor,
          modifier = Modifier.padding(start = 8.dp, end = 8.dp))
      // Each card gets its own position in `services` as its index, which is separate from the
      // `index` field that picks the patient and signer slots below.
      services.forEachIndexed { serviceIndex, savedCarePlan: SavedCarePlan ->
        Row {
          Column {
            ServiceNotEditable(
                savedCarePlan = savedCarePlan,
                modifier =
                    Modifier.shadow(0.dp)
                        .fillMaxWidth()
                        .background(Color.White),
                allowCreateServiceNotes = true,
                patientNoteViewModel = patientNoteViewModel,
                index = serviceIndex,
                patientId = patient.id,
                requiresAllTasksToBeMarked = requiresAllTaskToBeMarked)
            // A dash line follows every card, including the last one, so the signature text below
            // is always visually separated.
            DashLine()
          }
        }
      }
      Row {
        Text(
            text = formattedSignatureDescription,
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 10.dp),
            color = slateColor,
            style = TextStyle(fontSize = 16.sp))
      }
      Row {
        // Falls back to the string resource only when terminology itself is null. A non-null
        // terminology whose recipient is null skips the heading entirely.
        val recipient =
            if (terminology != null) terminology.recipient
            else stringResource(R.string.text_recipient)
        if (recipient != null) {
          Text(
              text = recipient,
              modifier =
                  Modifier.padding(start = 24.dp, end = 24.dp, top = 10.dp)
                      .semantics(
                          properties = HeadingSemantics(),
                          mergeDescendants = false),
              style =
                  TextStyle(
                      color = slateColor,
                      fontSize = 18.sp,
                      fontFamily = FontFamily(Font(R.font.lato_bold),)))
        }
      }
      // Everything that picks or captures a signature is limited to caregivers. Other roles see
      // only the cards, description and heading.
      if (role == Role.Caregiver) {
        Row {
          // A null dialog state or a null or empty signer list leaves dropDownItemList empty,
          // which routes to EmptyDropDownButton below.
          val signers = visitSignOffViewModel.showSelectSignerForRecipientDialog.value?.signers
          var dropDownItemList = listOf<DropDownItem>()
          if (!signers.isNullOrEmpty()) {
            // Each item carries the signer's position in `signers`, found by indexOf, as its
            // selection index.
            dropDownItemList =
                signers.map { DropDownItem(it, it.text, signers.indexOf(it)) }
          }
          // A signer with both empty id and empty text counts as not chosen yet. The entry with id
          // "RECIPIENT" is then preselected in both view models. Once set, the slot is no longer
          // blank, so this step stops repeating on later recompositions.
          if ((visitServiceViewModel.currentSigners[index].id == "")
              && (visitServiceViewModel.currentSigners[index].text == "")) {
            val defaultSelectedSigner =
                dropDownItemList.firstOrNull { signer -> (signer.item as Signer).id == "RECIPIENT" }
            if (defaultSelectedSigner != null) {
              visitServiceViewModel.setSigner(index, defaultSelectedSigner.item as Signer)
              visitSignOffViewModel.signerSelectedAction.value =
                  Pair(defaultSelectedSigner.item as Signer, index)
            }
          }
          var recipientDropDownEnabled = true
          // All three checks must pass; a null payer or config, or a null flag, fails its `==
          // true` test. For example, allowDefaultSignatureValue = null skips this block and leaves
          // the dropdown enabled. Because this runs after the recipient default, it overrides it
          // with "NO_SIGNATURE_GATHERED".
          if (visit.payer?.allowDefaultSignatureValue == true &&
              patient.noSignatureReasonConfig?.allowDefaultNoSignature == true &&
              !patient.noSignatureReasonConfig?.defaultNoSignatureReason.isNullOrEmpty()) {
            val defaultSelectedSigner =
                dropDownItemList.firstOrNull { signer ->
                  (signer.item as Signer).id == "NO_SIGNATURE_GATHERED"
                }
            if (defaultSelectedSigner != null) {
              visitServiceViewModel.setSigner(index, defaultSelectedSigner.item as Signer)
              visitSignOffViewModel.signerSelectedAction.value =
                  Pair(defaultSelectedSigner.item as Signer, index)
            }
            // The dropdown is locked whenever the default no-signature policy applies, even if no
            // "NO_SIGNATURE_GATHERED" entry exists in the list.
            recipientDropDownEnabled = false
          }
          // Recomputed on every composition from the current signer id, so it reflects whichever
          // default was just written above.
          selectedSignerIndex.value =
              visitSignOffViewModel.getIndexOfSigner(visitServiceViewModel.currentSigners[index].id)
          if (dropDownItemList.isNotEmpty()) {
            DropDownButton(
                title = stringResource(R.string.text_who_is_signing),
                dropDownItems = dropDownItemList,
                onItemSelected = SignerSelectedCallback(visitServiceViewModel, index, visitSignOffViewModel),
                required = false,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp),
                indexSelected = selectedSignerIndex.value,
                isEnabled = recipientDropDownEnabled && dropDownItemList.isNotEmpty())
          } else {
            EmptyDropDownButton(
                title = stringResource(R.string.text_who_is_signing),
                required = false,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp))
          }
        }
      }
      // Shown only when the reasons state is non-empty, the current signer is the no-signature
      // kind, and the role is caregiver. The listed reasons come from the dialog state, not from
      // noSignForRecipientReasons, which only gates visibility.
      if (noSignForRecipientReasons.value?.isNotEmpty() == true &&
          visitServiceViewModel.currentSigners[index].isNoSignatureGathered &&
          role == Role.Caregiver) {
        Row {
          val unableToSignReasons =
              visitSignOffViewModel.showSelectSignerForRecipientDialog.value?.unableToSignReasons
          // Stays null when the dialog state has no reasons, in which case the row renders
          // nothing.
          var reasonsAfterConversion: List<DropDownItem>? = null
          if (unableToSignReasons != null) {
            reasonsAfterConversion =
                unableToSignReasons.map { reason -> DropDownItem(reason, reason.text) }
          }
          var reasonDropDownEnabled = true
          // Same policy check as for the signer. The default reason, however, is matched by id
          // against visit.patients[index], not against the `patient` field used in the check.
          if (visit.payer?.allowDefaultSignatureValue == true &&
              patient.noSignatureReasonConfig?.allowDefaultNoSignature == true &&
              !patient.noSignatureReasonConfig?.defaultNoSignatureReason.isNullOrEmpty()) {
            val defaultSelectedReason =
                reasonsAfterConversion?.firstOrNull { reason ->
                  (reason.item as Reason).id == visit.patients[index].noSignatureReasonConfig?.defaultNoSignatureReason
                }
            if (defaultSelectedReason != null) {
              // The view model stores the reason first. The action then pairs it with the current
              // signer and index, so listeners see the signer already set by the signer default.
              visitServiceViewModel.setReasonSelected(index, defaultSelectedReason.item as Reason)
              visitSignOffViewModel.reasonSelectedAction.value =
                  Triple(
                      visitServiceViewModel.currentSigners[index],
                      defaultSelectedReason.item as Reason,
                      index)
            }
            // Locked under the policy whether or not a matching reason was found.
            reasonDropDownEnabled = false
          }
          if (reasonsAfterConversion != null) {
            DropDownButton(
                title = stringResource(R.string.reason),
                dropDownItems = reasonsAfterConversion,
                onItemSelected = ReasonSelectedCallback(visitServiceViewModel, index, visitSignOffViewModel),
                required = true,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp),
                indexSelected =
                    visitSignOffViewModel.getIndexOfReason(
                        visitServiceViewModel.currentReasonsSelected[index].id),
                isEnabled = reasonDropDownEnabled)
          }
        }
      }
      if (role == Role.Caregiver) {
        Row(modifier = Modifier.padding(bottom = 16.dp)) {
          // The capture button appears only while no bitmap is stored for this patient. It is
          // disabled when the current signer does not require a signature, such as a no-signature
          // choice.
          if (recipientsSignatures[index] == null) {
            CustomButton(
                title = stringResource(R.string.action_capture_signature),
                onClick = ShowRecipientSignatureModalAction(visitSignOffViewModel, index),
                color = MaterialTheme.colors.primary,
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 16.dp),
                customDisabledColor = blueDisabledColor,
                customDisabledTextColor = Color.White,
                enabled = !visitServiceViewModel.currentSigners[index].doesNotRequireSignature())
          }
        }
      }
      // Shows the stored signature only when isAbleToSign(index) is true and a bitmap exists. If a
      // bitmap exists but isAbleToSign is false, neither this row nor the capture button is drawn.
      if (role == Role.Caregiver) {
        Row(
            modifier =
                Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom) {
              if (visitServiceViewModel.isAbleToSign(index)) {
                recipientsSignatures[index]?.let { bitmap ->
                  Column(
                      modifier = Modifier.fillMaxSize(),
                      verticalArrangement = Arrangement.Center,
                      horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier =
                                Modifier.fillMaxWidth(1f)
                                    .background(color = Color.White)
                                    .border(
                                        BorderStroke(1.dp, textColorLightGray),
                                        RoundedCornerShape(4.dp)),
                            contentAlignment = Alignment.TopStart) {
                              // Drawn at half the box width and 50dp tall, centred in a full-width
                              // bordered white box. With a null content description, accessibility
                              // services skip the image.
                              Image(
                                  bitmap.asImageBitmap(),
                                  contentDescription = null,
                                  modifier =
                                      Modifier.fillMaxWidth(0.5f)
                                          .background(color = Color.White)
                                          .height(50.dp)
                                          .align(Alignment.Center))
                            }
                        // The edit link reopens the signature modal through
                        // ShowRecipientSignatureModalAgain rather than the first-capture action
                        // used by the button above.
                        Text(
                            text = stringResource(R.string.action_edit_signature),
                            modifier =
                                Modifier.padding(start = 24.dp, end = 24.dp, top = 16.dp)
                                    .clickable(onClick = ShowRecipientSignatureModalAgain(
                                        visitSignOffViewModel, index)),
                            style =
                                TextStyle(
                                    color = blueEdit,
                                    fontFamily = FontFamily(Font(R.font.lato_bold),),
                                    fontSize = 16.sp,
                                    textDecoration = TextDecoration.Underline))
                      }
                }
              }
            }
      }
    }
  }
}
