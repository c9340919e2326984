/*
 * Top-level payload for a visit's questionnaire answers. It holds the visit and provider ids, plus
 * one RecipientAnswerParameter per questionnaire under recipientsAnswers, nesting down through the
 * group, question and choice parameters.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Questionnaire

class VisitQuestionnaireAnswersParameter(
    val visitId: String,
    val providerId: String,
    val questionnaires: List<Questionnaire>,
) : Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("visitId", visitId)
        properties.add("providerId", providerId)

        val answers = questionnaires.map { RecipientAnswerParameter(it) }

        properties.add("recipientsAnswers", answers)
    }
}
