/*
 * Renders the view model's password policy list as a top-aligned, start-aligned column with one
 * PasswordPolicyRow per entry, in list order.
 */
package com.renvator.evv.composables.password

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renvator.evv.viewmodels.ChangePasswordViewModel

@Composable
fun PasswordPolicies(changePasswordViewModel: ChangePasswordViewModel) {
    // collectAsState subscribes to the view model's flow, so emitting a new list from the view
    // model recomposes this column with the new entries.
    val passwordPolicies: List<PasswordPolicy> by changePasswordViewModel.passwordPolicies.collectAsState()
    Column(
        modifier = Modifier.wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        passwordPolicies.forEach {
            PasswordPolicyRow(it)
        }
    }
}
