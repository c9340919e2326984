/*
 * Builds a question from a JSON template whose first entry under bodies supplies the question
 * text, body id and choices parsed into TemplateAnswer objects. The selected, first and last
 * answer getters all derive from templateAnswers, which init fills. Questionnaire later sets
 * isReflexiveQuestion and fills reflexiveQuestions on these objects.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper
import org.json.JSONArray
import org.json.JSONObject

data class Question(
        override val id: String,
        val jsonHelper: JsonHelper
) : Entity {

    var selectedTemplateAnswer: TemplateAnswer? = null
        get() {
            val answers = templateAnswers
            if (answers == null || answers.isEmpty()) return null
            for (answer in answers) {
                if (answer.answer != null)
                    return answer
            }
            return answers.first()
        }
    var firstTemplateAnswer: TemplateAnswer? = null
        get() {
            val answers = templateAnswers
            if (answers == null || answers.isEmpty()) return null
            return answers.first()
        }
    var lastTemplateAnswer: TemplateAnswer? = null
        get() {
            val answers = templateAnswers
            if (answers == null || answers.isEmpty()) return null
            return answers.last()
        }
    var isReflexiveQuestion = false
    val question: String
    val bodyId: String
    var templateAnswers: List<TemplateAnswer>? = null
    var reflexiveQuestions = HashMap<kotlin.String, Question>()

    companion object {
        val PARSER: (JsonHelper) -> Question = { json ->
            Question(
                    json.readString("id"),
                    json
            )
        }
    }

    init {
        // Assume that the root of this JSON is a template body
        val bodies = jsonHelper.readJsonArray("bodies") ?: JSONArray()
        if (bodies.length() > 0) {
            // Only the first body is used, and any further bodies are ignored.
            val body: JSONObject = (bodies.get(0) as JSONObject?)!!
            val bodyHelper = JsonHelper(body)
            question = bodyHelper.readString("body")
            bodyId = bodyHelper.readString("id")
            templateAnswers = bodyHelper.readList(TemplateAnswer.PARSER, "choices")
        } else {
            question = ""
            bodyId = ""
        }
    }
}
