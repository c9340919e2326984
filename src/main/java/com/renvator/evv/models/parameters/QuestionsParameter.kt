/*
 * Turns user answers into the questions list. For each answer, the question's template answers are
 * marked in place, so only selected ones carry an Answer. The question is then wrapped in a
 * BodyTemplateAnswerParameter. If the question has reflexive questions, the first one is filled
 * with the user's explanation and appended right after it. The marks live on the Question objects
 * themselves, so the wrappers read them when they serialize.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Answer
import com.renvator.evv.models.Question
import com.renvator.evv.models.UserAnswer

class QuestionsParameter(
        private val userAnswers: List<UserAnswer>,
) : Parameter {

    override fun toParameter(properties: ParameterHelper) {

        val questions: MutableList<Parameter> = ArrayList()

        userAnswers.forEach {
            val answers = it.question.templateAnswers ?: listOf()
            answers.forEach { answer ->
                answer.answer = null
                if(it.isTemplateAnswerSelected(answer)) {
                    answer.answer = Answer(answer.id, "", answer.body)
                }
            }
            questions.add(BodyTemplateAnswerParameter(it.question))

            val reflexiveQuestions = it.question.reflexiveQuestions.values

            // Only the first reflexive question is sent, carrying the user's explanation
            if (reflexiveQuestions.isNotEmpty()) {

                val reflexiveQuestion = reflexiveQuestions.first()

                updateReflexiveQuestion(reflexiveQuestion, it)

                val reflexiveQuestionParameter= BodyTemplateAnswerParameter(reflexiveQuestion)
                questions.add(reflexiveQuestionParameter)
            }
        }

        properties.add("questions", questions)
    }

    /**
     * Every template answer of the reflexive question receives the user's explanation when the
     * selected answer has a reflexive question. Otherwise all of them are cleared.
     */
    private fun updateReflexiveQuestion(reflexiveQuestion: Question, userAnswer: UserAnswer) {
        val templateAnswers = reflexiveQuestion.templateAnswers ?: listOf()

        templateAnswers.forEach { answer ->
            answer.answer = null
            if(userAnswer.selectedTemplateAnswer?.haveReflexiveQuestion == true) {
                answer.answer = Answer(answer.id, "", userAnswer.explain)
            }
        }
    }
}
