/*
 * Serializes a question's template answers as choices, one TemplateAnswerParameter per answer,
 * keyed by the question's bodyId.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Question

class QuestionTemplateAnswerParameter(private val question: Question) : Parameter {

    override fun toParameter(properties: ParameterHelper) {
        // When templateAnswers is null the mapping is skipped and choices receives null.
        val templateAnswers = question.templateAnswers?.map {
            TemplateAnswerParameter(it)
        }
        properties.add("id", question.bodyId)
        properties.add("choices", templateAnswers)
    }
}
