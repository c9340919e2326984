/*
 * Wraps one question as a parameter: its id plus a single-element bodies list, which hands the
 * choices to QuestionTemplateAnswerParameter.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Question

class BodyTemplateAnswerParameter(private val question: Question) : Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("id", question.id)
        val bodies: List<QuestionTemplateAnswerParameter> = listOf(QuestionTemplateAnswerParameter(question))
        properties.add("bodies", bodies)
    }
}
