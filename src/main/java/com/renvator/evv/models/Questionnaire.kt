/*
 * Parses a questionnaire payload by taking the first questionnaire under _embedded and its first
 * group, whose id becomes questionId and whose questions are parsed with Question.PARSER. Any
 * question named as a reflexiveQuestionId by some choice is treated as a follow-up and left out of
 * questions. Each remaining question gets a UserAnswer seeded with its selected template answer.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper
import org.json.JSONArray
import org.json.JSONObject

data class Questionnaire(
        val jsonHelper: JsonHelper
) : Entity {
    override val id: String
        get() = questionId

    var visitRecipientServicesId = ""
    var recipientId = ""
    var questionId = ""
    var allQuestions: List<Question> = emptyList()
    var questions: ArrayList<Question> = arrayListOf()
    var userAnswers : List<UserAnswer> = listOf();

    companion object {
        val PARSER: (JsonHelper) -> Questionnaire = { json ->
            Questionnaire(json)
        }
    }

    init {
        // Each missing or mistyped level falls back to an empty JSONObject or JSONArray, so
        // malformed input leaves questionId empty and both question lists empty instead of
        // throwing.
        var questionnaires: Any? = jsonHelper.readJsonObject("_embedded") ?: JSONObject()
        questionnaires = (questionnaires as JSONObject).opt("questionnaires")
        if (questionnaires !is JSONArray || questionnaires.length() == 0) {
            questionnaires = JSONArray()
        }
        var questionnaireObject = if (questionnaires.length() > 0) {
            questionnaires.get(0) as? JSONObject ?: JSONObject()
        } else {
            JSONObject()
        }
        var groups = questionnaireObject!!.opt("groups");
        if (groups !is JSONArray || groups.length() == 0) {
            groups = JSONArray()
        }
        val questionnaireGroupObject = if (groups.length() > 0) {
            groups.get(0) as? JSONObject ?: JSONObject()
        } else {
            JSONObject()
        }
        if (questionnaireGroupObject.length() > 0) {
            val questionnaireGroupObjectHelper = JsonHelper(questionnaireGroupObject)
            questionId = questionnaireGroupObjectHelper.readString("id")
            allQuestions = questionnaireGroupObjectHelper.readList(
                    Question.PARSER, "questions")
        }

        for (question in allQuestions) {
            question.isReflexiveQuestion = isReflexiveQuestion(question, allQuestions)
            if (!question.isReflexiveQuestion) {
                questions.add(question)
            }
        }

        // Built once in init, so questions added to the list later get no UserAnswer.
        userAnswers = questions.map { question -> UserAnswer(question, question.selectedTemplateAnswer)  }

    }

    /**
     * Checks every choice of every question, including the question itself, and stops at the first
     * match. For example, if q1 has a choice whose reflexiveQuestionId is q2, q2 is excluded from
     * questions.
     */
    private fun isReflexiveQuestion(question: Question, allQuestions: List<Question>): Boolean {
        for (mainQuestion in allQuestions) {
            for (templateAnswer in mainQuestion.templateAnswers ?: listOf()) {
                if (templateAnswer.reflexiveQuestionId == question.id) {
                    // question is a follow-up of one of mainQuestion's answers; keep it on mainQuestion
                    mainQuestion.reflexiveQuestions[question.id] = question
                    return true
                }
            }
        }
        return false
    }
}
