/*
 * Shows the view model's single match policy using the same row layout as the policy list, and
 * recomposes whenever that state emits a new value.
 */
package com.renvator.evv.composables.password

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.renvator.evv.viewmodels.ChangePasswordViewModel

@Composable
fun PasswordPolicyMatchRow(changePasswordViewModel: ChangePasswordViewModel) {
    val passwordPolicyMatch: PasswordPolicy by changePasswordViewModel.passwordPolicyMatch.collectAsState()

    PasswordPolicyRow(passwordPolicy = passwordPolicyMatch)
}
