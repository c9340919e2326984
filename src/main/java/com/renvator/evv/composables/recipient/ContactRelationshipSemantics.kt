package com.renvator.evv.composables.recipient

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import com.renvator.evv.models.EmergencyContact

/**
 * Provides semantic information for a contact's relationship in the UI.
 * This implementation sets a content description and a unique test tag for the contact's relationship,
 * allowing for easy identification in UI tests and by accessibility services.
 *
 * @param relationLabel The label prefixed to the relationship in the content description.
 * @param contact The emergency contact object containing the relationship information.
 * @param index The index of the contact in a list, used to generate a unique test tag.
 */
@OptIn(ExperimentalComposeUiApi::class)
class ContactRelationshipSemantics(
    private val relationLabel: String,
    private val contact: EmergencyContact,
    private val index: Int
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Overrides the `invoke` operator to define the semantics properties.
     *
     * @param semantics The `SemanticsPropertyReceiver` scope to apply the properties to.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Accessibility services announce this text. A label "Relationship" and relationship
        // "Sister" give "Relationship Sister".
        semantics.contentDescription = "$relationLabel ${contact.relationship}"
        // Lets UiAutomator tests find the node by its resource id.
        semantics.testTagsAsResourceId = true
        // Index 0 gives "recipientdetails_emergencycontact0_relationship", which differs from the
        // same contact's name tag.
        semantics.testTag = "recipientdetails_emergencycontact${index}_relationship"
    }
}
