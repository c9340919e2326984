package com.renvator.evv.composables.recipient

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId

/**
 * Provides semantic information for a contact's name in the UI.
 * This implementation exposes test tags as resource ids and sets a unique test tag
 * for the contact's name, allowing for easy identification in UI tests.
 *
 * @param index The index of the contact in a list, used to generate a unique test tag.
 */
@OptIn(ExperimentalComposeUiApi::class)
class ContactNameSemantics(private val index: Int) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Overrides the `invoke` operator to define the semantics properties.
     *
     * @param semantics The `SemanticsPropertyReceiver` scope to apply the properties to.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Exposes the test tag as the view resource id, so UiAutomator tests can find this node
        // and its descendants.
        semantics.testTagsAsResourceId = true
        // Index 2 gives "recipientdetails_emergencycontact2_name", and tests match this exact
        // string.
        semantics.testTag = "recipientdetails_emergencycontact${index}_name"
    }
}
