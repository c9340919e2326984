/*
 * Adds the questionnaire query for one visit to a ParameterHelper when invoked. The trigger is
 * fixed and the ids come from construction.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import kotlin.jvm.internal.Ref

internal class QuestionnaireParams(
        private val visitId: String,
        private val payerId: String,
        private val recipientServiceId: String,
        private val language: Ref.ObjectRef<String>
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("triggerEvent", "visitCompleted")
        it.add("visitId", visitId)
        // The single payerId is sent under the plural key payers.
        it.add("payers", payerId)
        it.add("visitRecipientsServicesId", recipientServiceId)
        // language is a shared Ref, so its element is read when invoked, not at construction.
        it.add("language", language.element)
    }

}
