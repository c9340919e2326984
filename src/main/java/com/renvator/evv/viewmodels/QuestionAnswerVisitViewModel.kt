/*
 * Fetches one questionnaire per recipient service of a visit from Cloud2 and sends the collected
 * answers back. loadQuestions fills the questionnaires LiveData, which questionnaireForRecipient
 * then searches and submitAnswers sends, so loading must come first. Each call sets showProgress
 * to a spinner text and clears it to null when done.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Questionnaire
import com.renvator.evv.models.Visit
import com.renvator.evv.models.parameters.VisitQuestionnaireAnswersParameter

class QuestionAnswerVisitViewModel : BaseViewModel() {

    var questionnaires = MutableLiveData<List<Questionnaire>>()
    /**
     * Starts false; submitAnswers sets it true only on success and resets it to false after every
     * attempt.
     */
    val onSubmittingAnswers = MutableLiveData<Boolean>()

    init {
        onSubmittingAnswers.value = false
    }

    fun loadQuestions(context: Context, visit: Visit) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)

            val questionnaires = arrayListOf<Questionnaire>()
            visit.recipientServicesInfo.forEach {
                // A failed fetch skips just this service, so the other services still load.
                try {
                    val questionnaire = Cloud2.getQuestionnaire(context,visit.id,it.id,visit.payerId)
                    // Services without a recipient get an empty id, which an empty-string search
                    // in questionnaireForRecipient would match.
                    questionnaire.recipientId = it.recipient?.id ?: ""
                    questionnaire.visitRecipientServicesId = it.id
                    // Only keep questionnaires that actually have questions
                    if (questionnaire.allQuestions.isNotEmpty()) {
                        questionnaires.add(questionnaire)
                    }
                } catch (e: Exception) {
                    System.out.print(e.stackTrace)
                }
            }
            // Replaces the whole list, with an empty one when every fetch failed or had no
            // questions.
            this.questionnaires.value = questionnaires
            showProgress.value = null
        }
    }

    fun questionnaireForRecipient(recipientId: String): Questionnaire? {
        // Returns the first match, or null when nothing is loaded or no recipient id matches.
        return (questionnaires.value ?: listOf()).find { it.recipientId == recipientId }
    }

    fun submitAnswers(context: Context, visit: Visit) {
        begin {
            showProgress.value = context.getString(R.string.spinner_submitting)

            // An empty questionnaire list is sent when nothing has been loaded.
            val parameter = VisitQuestionnaireAnswersParameter(
                visitId = visit.id,
                providerId = visit.provider.id,
                questionnaires = questionnaires.value ?: listOf()
            )

            try {
                Cloud2.submitQuestionnaireAnaswer(context, parameter)
                showProgress.value = null
                onSubmittingAnswers.value = true
            } catch (e: Exception) {
                showProgress.value = null
                showMessage.value = message(ErrorResult.makeCommonError(context, e).message)
            }

            onSubmittingAnswers.value = false
        }.end()
    }
}
