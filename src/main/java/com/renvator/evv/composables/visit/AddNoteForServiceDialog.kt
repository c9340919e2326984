/*
 * Shows a dialog for viewing, adding, updating or deleting one recipient's note on a single
 * service of the visit. The recipient is picked once, and without one nothing is drawn. The field
 * is seeded from the note stored for that recipient in visitServiceViewModel.services at
 * savedCarePlanIndex. The buttons send the typed text through saveNote, or send a delete call, to
 * PatientNoteViewModel, which also hides the dialog through hideAddNoteForServiceDialog. When
 * itsEditable is false the field is disabled and no buttons are shown.
 */
package com.renvator.evv.composables.visit

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.fieldActiveBorderColor
import com.renvator.evv.composables.theme.greyColor
import com.renvator.evv.extensions.getActivity
import com.renvator.evv.extensions.hideKeyboard
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedCarePlanNote
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import java.util.Locale

/**
 * savedCarePlanIndex must be a valid index into visitServiceViewModel.services, because it is read
 * there directly both here and in saveNote. savedCarePlan supplies only the id used for update and
 * delete.
 */
@Composable
fun AddNoteForServiceDialog(
    savedCarePlan: SavedCarePlan,
    savedCarePlanIndex: Int,
    recipients: List<Patient>,
    patientNoteViewModel: PatientNoteViewModel,
    visitServiceViewModel: VisitServiceViewModel,
    itsEditable: Boolean,
    currentRecipientId: String? = null
) {
    val context = LocalContext.current
    val activity = context.getActivity()
    // The typed text lives here and survives recomposition. It starts empty and is replaced by the
    // stored note's content when one exists.
    val textState = remember { mutableStateOf("") }
    // remember has no keys, so the recipient is fixed at first composition. Later changes to
    // recipients or currentRecipientId do not change it.
    val currentRecipient = remember {
        when {
            // A single recipient wins even if currentRecipientId names another one. With two
            // recipients and id "b", the entry whose id is "b" is used.
            recipients.size == 1 -> mutableStateOf(recipients.first())
            // find yields null when no recipient has that id, so the dialog stays hidden, just as
            // in the else branch.
            currentRecipientId != null -> mutableStateOf(recipients.find { it.id == currentRecipientId })
            else -> mutableStateOf(null)
        }
    }

    // Everything below composes only for a non-null recipient. With no recipient this call draws
    // nothing.
    currentRecipient.value?.let { recipient ->
        val savedCarePlanNotes =
            visitServiceViewModel.services[savedCarePlanIndex].savedCarePlanNotes

        // Only the first note with a matching recipientId matters. The flag drives the button
        // labels, the save path and the delete path.
        val existingNote = savedCarePlanNotes.any { it.recipientId == recipient.id }

        if (existingNote) {
            // A stored note whose content is null puts an empty string in the field.
            textState.value =
                savedCarePlanNotes.find { it.recipientId == recipient.id }?.content.orEmpty()
        }

        // Dismissing only hides the dialog. Unlike the cancel button, it does not call
        // resetNoteContents.
        Dialog(onDismissRequest = { patientNoteViewModel.hideAddNoteForServiceDialog() }) {
            Column(
                modifier = Modifier.background(Color.White),
            ) {
                // With CenterEnd alignment the full-width title stays centred while the close
                // button sits over its right end.
                Box(
                    modifier = Modifier
                        .background(bluePrimaryColor)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        text = stringResource(id = R.string.title_service_note),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.h6
                    )
                    // Closing here has the same effect as dismissing the dialog.
                    IconButton(
                        onClick = {
                            patientNoteViewModel.hideAddNoteForServiceDialog()
                        },
                        content = {
                            val closeButtonDesc = stringResource(R.string.btn_close)
                            Icon(
                                Icons.Filled.Close,
                                null,
                                tint = Color.White,
                                modifier = Modifier
                                    .width(20.dp)
                                    .height(20.dp)
                                    .clearAndSetSemantics {
                                        // clearAndSetSemantics replaces the icon's semantics, so
                                        // accessibility services read the close string even though
                                        // the Icon gets a null description.
                                        contentDescription = closeButtonDesc
                                    }
                            )
                        }
                    )
                }

                // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
                Text(
                    text = recipient.fullName.uppercase(Locale.ROOT),
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.caption
                )
                Text(
                    text = stringResource(R.string.text_note),
                    modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.caption
                )
                // stringResource is composable and cannot be called inside the semantics block
                // below, so the label is resolved here first.
                val txtNoteDesc = stringResource(R.string.text_note)
                // When itsEditable is false the field shows the note but takes no input.
                OutlinedTextField(
                    value = textState.value,
                    onValueChange = { newText ->
                        textState.value = newText
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .padding(horizontal = 16.dp)
                        .semantics {
                            contentDescription = txtNoteDesc
                        },
                    enabled = itsEditable,
                    textStyle = MaterialTheme.typography.body1.copy(
                        color = MaterialTheme.colors.onSurface
                    ),
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        focusedBorderColor = fieldActiveBorderColor,
                        unfocusedBorderColor = greyColor,
                        disabledBorderColor = greyColor,
                        errorBorderColor = Color.Red
                    )
                )

                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Read-only mode shows no actions, only a padded spacer below the field.
                    if (itsEditable) {
                        // The label reads update when a stored note exists and add otherwise. This
                        // matches the branch that saveNote takes.
                        CustomButton(
                            title = stringResource(
                                id = if (existingNote)
                                    R.string.action_update_note
                                else
                                    R.string.action_add_note
                            ),
                            onClick = {
                                saveNote(
                                    existingNote,
                                    patientNoteViewModel,
                                    recipient.id!!,
                                    savedCarePlan.id,
                                    savedCarePlanIndex,
                                    visitServiceViewModel,
                                    textState,
                                    context,
                                )
                                activity.hideKeyboard(activity)
                            },
                            color = bluePrimaryColor,
                            modifier = Modifier.fillMaxWidth()
                                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
                        )

                        // The stored note is removed only when one exists. Both branches then call
                        // resetNoteContents and close the dialog.
                        TextButton(
                            onClick = {
                                if (existingNote) {
                                    // The delete call receives the recipient's id and the plan id,
                                    // not the list index that saving uses.
                                    patientNoteViewModel.deleteNoteForSavedCarePlan(
                                        context,
                                        savedCarePlan.id,
                                        recipient.id!!,
                                        visitServiceViewModel
                                    )
                                }
                                activity.hideKeyboard(activity)
                                visitServiceViewModel.resetNoteContents()
                                patientNoteViewModel.hideAddNoteForServiceDialog()
                            }
                        ) {
                            // The same button deletes when a note exists and otherwise cancels, so
                            // its label follows existingNote.
                            Text(
                                text = stringResource(
                                    if (existingNote) R.string.action_delete_note else R.string.action_cancel_text
                                ),
                                color = greyColor,
                                style = MaterialTheme.typography.body2
                            )
                        }
                    } else {
                        // This empty Box only adds bottom space so the field does not touch the
                        // dialog edge.
                        Box(modifier = Modifier.padding(bottom = 10.dp))
                    }
                }
            }
        }
    }
}

/**
 * Stores the typed text as this recipient's note on the service at savedCarePlanIndex (the note
 * is updated when one exists, otherwise added), then closes the dialog. Blank text stores nothing.
 */
private fun saveNote(
    existingNote: Boolean,
    patientNoteViewModel: PatientNoteViewModel,
    recipientId: String,
    savedCarePlanId: String,
    savedCarePlanIndex: Int,
    visitServiceViewModel: VisitServiceViewModel,
    textState: MutableState<String>,
    context: Context,
) {
    // existingNote was fixed when the dialog composed, so the choice between update and create
    // follows what was stored at that time.
    if (existingNote) {
        // The update builds a new SavedCarePlanNote from the plan id, the recipient id and the
        // current field text.
        patientNoteViewModel.updateNoteForSavedCarePlan(
            context,
            SavedCarePlanNote(savedCarePlanId, recipientId, textState.value),
            savedCarePlanIndex,
            recipientId,
            visitServiceViewModel
        )
    } else {
        // Create passes the raw text and the service object read from services at the same index,
        // rather than a prepared note.
        patientNoteViewModel.createNoteForSavedCarePlan(
            context,
            textState.value,
            visitServiceViewModel.services[savedCarePlanIndex],
            savedCarePlanIndex,
            recipientId,
            visitServiceViewModel
        )
    }
    // The dialog is hidden after either call. The caller then hides the keyboard.
    patientNoteViewModel.hideAddNoteForServiceDialog()
}
