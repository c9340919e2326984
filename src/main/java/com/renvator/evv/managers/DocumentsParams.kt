/*
 * Fills a ParameterHelper with the single recipient filter used to request a patient's documents.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class DocumentsParams(
        private val patientId: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        // The key is recipientId, though the argument is named patientId.
        it.add("recipientId", patientId)
    }

}
