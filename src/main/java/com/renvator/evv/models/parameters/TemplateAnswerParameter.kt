/*
 * Serializes one template answer as its id and body, with an optional nested answer object.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.TemplateAnswer
import org.json.JSONObject

class TemplateAnswerParameter(
        private val templateAnswer: TemplateAnswer,
) : Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("id", templateAnswer.id)
        properties.add("body", templateAnswer.body)
        // The answer key is left out when either the Answer or its text is null. This means
        // unselected choices send only id and body.
        templateAnswer.answer?.answer?.let {
            val answerJSON = JSONObject()
            answerJSON.put("answer",
                    templateAnswer.answer?.answer ?: "")
            properties.add("answer", answerJSON)
        }
    }

}
