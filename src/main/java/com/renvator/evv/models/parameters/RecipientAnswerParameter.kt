/*
 * Serializes one questionnaire for a recipient: the recipient and visit-service ids, plus a
 * single-element questionnaires list that wraps it in GroupQuestionnaireParameter.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Questionnaire

class RecipientAnswerParameter(private val questionnaire: Questionnaire) : Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("recipientId", questionnaire.recipientId)
        properties.add("visitRecipientsServicesId", questionnaire.visitRecipientServicesId)
        val questionnaires: List<GroupQuestionnaireParameter> = listOf(GroupQuestionnaireParameter(questionnaire))
        properties.add("questionnaires", questionnaires)
    }
}
