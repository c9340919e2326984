/*
 * Dismisses the dialog held in a shared mutable reference, and does nothing while that reference
 * still holds null.
 */
package com.renvator.evv.fragments

import kotlin.Unit
import kotlin.jvm.internal.Ref

class DismissNoAddressDialogAction(private val noAddressForVisitDialog: Ref.ObjectRef<NoAddressForVisitDialog?>) : Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        noAddressForVisitDialog.element?.dismiss()
    }
}
