/*
 * Draws one password policy as a status icon followed by its description: a green check when
 * isRequirementMet is true, otherwise a red cross. The row merges its children's semantics, so
 * screen readers announce the icon's description and the text as one item.
 */
package com.renvator.evv.composables.password

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.GreenColor
import com.renvator.evv.composables.theme.RedColor

@Composable
fun PasswordPolicyRow(passwordPolicy: PasswordPolicy) {
    Row(
        // Icon and text are read out together by accessibility services
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // isRequirementMet is a plain var, not Compose state, so changing it on an existing object
        // does not redraw this row by itself; the new value must arrive through the caller's
        // observed state.
        if (passwordPolicy.isRequirementMet) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = stringResource(id = R.string.voiceover_password_policy_complies_label),
                modifier = Modifier.padding(end = 12.dp),
                tint = GreenColor
            )
        } else {
            // Unlike the check icon, the cross has no end padding, so failing rows place their
            // text right against the icon.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(id = R.string.voiceover_password_policy_doesnt_comply_label),
                tint = RedColor
            )
        }
        Text(
            text = passwordPolicy.description,
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            style = MaterialTheme.typography.body2
        )
    }
}
