/*
 * Composable content that renders the new-address form from the fragment's visit and
 * recipient-search view models, which are read on each composition.
 */
package com.renvator.evv.fragments

import androidx.compose.runtime.Composable

import com.renvator.evv.composables.visit.visit_new.NewAddressForm

class NewAddressFormContent(private val fragment: NewVisitFragment) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        NewAddressForm(fragment.newVisitModel, fragment.searchRecipientViewModel)
    }
}
