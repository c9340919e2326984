/*
 * Serializes a questionnaire as its id plus a groups list holding exactly one QuestionsParameter.
 * That parameter is built from all of the questionnaire's user answers, so every answer lands in a
 * single group.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Questionnaire

class GroupQuestionnaireParameter(
        private val questionnaire: Questionnaire,
) : Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("id", questionnaire.id)
        val questionsParameter = QuestionsParameter(questionnaire.userAnswers)
        val groupQuestions: List<QuestionsParameter> = listOf(questionsParameter)
        properties.add("groups", groupQuestions)
    }
}
