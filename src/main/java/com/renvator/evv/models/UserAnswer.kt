/*
 * Ties a question to its chosen template answer and looks up follow-up questions keyed by that
 * answer's reflexiveQuestionId.
 */
package com.renvator.evv.models

data class UserAnswer(val question: Question, var selectedTemplateAnswer: TemplateAnswer?) : Entity {
    /**
     * Computed once at construction, so later selections leave it unchanged.
     */
    var explain: String? = question.reflexiveQuestions[selectedTemplateAnswer?.reflexiveQuestionId ?: ""]?.selectedTemplateAnswer?.answer?.answer

    override val id: String
        get() = question.id

    // The stored value is never read; the getter always derives the question from the selected answer.
    var reflexiveQuestion: Question? = null
        get() = question.reflexiveQuestions[selectedTemplateAnswer?.reflexiveQuestionId ?: ""]

    var drawWaringBorder: Boolean = false

    fun selectTemplateAnswer(answer: TemplateAnswer) {
        // Throws NoSuchElementException when no template answer matches; a null templateAnswers
        // list sets the selection to null.
        selectedTemplateAnswer = question.templateAnswers?.first {
            it.id == answer.id
        }
    }

    fun isTemplateAnswerSelected(answer: TemplateAnswer?): Boolean {
        if (answer == null) {
            return false
        }
        return answer.id == selectedTemplateAnswer?.id
    }
}
