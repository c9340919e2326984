package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.evv.models.Questionnaire
import com.renvator.evv.models.RecipientAuthorizationResponse
import com.renvator.evv.models.State
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.TermsOfUse
import com.renvator.evv.models.Visit
import com.renvator.evv.models.parameters.VisitQuestionnaireAnswersParameter
import com.renvator.evv.models.typecode.TypeCodeDetail
import java.util.Date

object Cloud2 {

    suspend fun getTermsOfUseContent(context: Context): TermsOfUse {
        val s = Cloud2.with(context, "users/latest-term")
        return applyRequiredActions(s, context).getResponseAsync(TermsOfUse.PARSER)
    }

    suspend fun acceptTermsOfUse(context: Context) {
        val s = Cloud2.with(context, "users/accept-term").method(HttpMethod.PUT)
        applyRequiredActions(s, context).getResponseAsync()
    }

    suspend fun getTypeCodeSublist(context: Context, id: String, providerId: String, payerId: String): List<TypeCodeDetail> {
        val s = Cloud2.with(context, "users/type-code-list/find?uiType=Provider").method(HttpMethod.POST).params(typeCodeSublistParams(id, providerId, payerId))
        return applyRequiredActions(s, context).getListResponseAsync(TypeCodeDetail.PARSER)
    }

    suspend fun getTypeCodeSublistCached(context: Context, id: String, providerId: String, payerId: String): List<TypeCodeDetail> {
        var s = Cloud2.with(context, "users/type-code-list/find?uiType=Provider").method(HttpMethod.POST).params(typeCodeSublistCachedParams(id, providerId, payerId))
        // Cached under "global" rather than a user id, so every user on the device shares this
        // entry.
        return applyRequiredActions(s, context).cache(context, "global").getListResponseAsync(TypeCodeDetail.PARSER)
    }

    suspend fun getStates(context: Context): List<State> {
        // Only the first page of up to 60 states is fetched, sorted by description.
        var s = Cloud2.with(context, "users/type-code-list/search?page=0&&size=60&&sort=description,asc").params(statesSearchParams).method(HttpMethod.POST)
        return applyRequiredActions(s, context).getResponseAsync(State.LIST_PARSER).items
    }

    /**
     * Not suspending: the skin comes from a local resource, with no network call.
     */
    fun getSkinJson(context: Context, skinName: String?): Terminology {
        return MockResource.getSkinJSON(context, skinName)
    }

    suspend fun getQuestionnaire(context: Context, visitId: String, recipientServiceId: String, payerId: String): Questionnaire {
        // A null locale falls through to "ENG", as does any language other than Spanish or
        // Russian.
        val locale = Settings.shared(context).locale?.language
        // Map the app language to the questionnaire language code
        val language = when (locale) {
            "en" -> "ENG"
            "es" -> "SPA"
            "ru" -> "RUS"
            else -> "ENG"
        }
        val s = Cloud2.with(context, "visits/questionnaire/simplified-search").method(HttpMethod.POST).params(questionnaireParams(visitId, payerId, recipientServiceId, language))
        return applyRequiredActions(s, context).getResponseAsync(Questionnaire.PARSER)
    }

    suspend fun submitQuestionnaireAnaswer(context: Context, parameter: VisitQuestionnaireAnswersParameter) {
        val s = Cloud2.with(context, "visits/answer").method(HttpMethod.POST).setParameter(parameter)
        applyRequiredActions(s, context).getResponseAsync()
    }

    suspend fun getRecipientsAuthorizations(context: Context, userId: String, recipientId: String): RecipientAuthorizationResponse {
        val s = Cloud2.with(context, "payer/authorizations/ALL/recipient-authorizations").method(HttpMethod.POST).params(recipientsAuthorizationsParams(userId, recipientId))
        return applyRequiredActions(s, context).getResponseAsync(RecipientAuthorizationResponse.PARSER)
    }

    object VisitRepository {
        suspend fun getVisits(context: Context, recipientId: String, uiType: String, fromDate: Date, toDate: Date, page: Int = 0, sortByDesc: Boolean = false): List<Visit> {
            // This sits outside the try, so a missing signed-in user throws before the request and
            // skips the visits-service check.
            val userId = AccountManager.shared(context).currentUser!!.id
            val sort = if (sortByDesc) "desc" else "asc"
            // Pages are 15 visits each and start at page 0.
            val s = Cloud2.with(context, "visits/search?page=$page&&size=15&&sort=scheduledStartTime,$sort&projection=visitProjection&uiType=$uiType").params(visitsBuilderParams(fromDate, toDate, recipientId))
            // The path is captured once and used as both the ETag key and the cache key, so both
            // stay tied to the same page, sort and filters.
            val fullPath = s.fullPath
            return try {
                applyRequiredActions(s.method(HttpMethod.POST), context)
                        .enableETag(context, s, userId, fullPath)
                        .cache(context, userId, fullPath)
                        .getResponseAsync(Visit.LIST_PARSER)
                        .items
            } catch (e: Exception) {
                // The visits-service check runs before the rethrow, so callers still get the
                // original exception.
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun getAllVisits(context: Context, recipientId: String, uiType: String, fromDate: Date, toDate: Date, sortByDesc: Boolean = false): List<Visit> {
            val userId = AccountManager.shared(context).currentUser!!.id
            val sort = if (sortByDesc) "desc" else "asc"
            // Fetches only the first page, so any visits past the first 200 are not returned.
            var s = Cloud2.with(context, "visits/search?page=0&&size=200&&sort=scheduledStartTime,$sort&projection=visitProjection&uiType=$uiType").params(allVisitsBuilderParams(fromDate, toDate, recipientId))
            val fullPath = s.fullPath
            return try {
                Cloud2.applyRequiredActions(s.method(HttpMethod.POST), context)
                        .enableETag(context, s, userId, fullPath)
                        .cache(context, userId, fullPath)
                        .getResponseAsync(Visit.LIST_PARSER)
                        .items
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun getVisit(context: Context, visitId: String): Visit {
            return try {
                // Inside the try here, so a missing signed-in user also goes through the
                // visits-service check before rethrowing.
                val userId = AccountManager.shared(context).currentUser!!.id
                val s = Cloud2.with(context, "visits/$visitId")
                val fullPath = s.fullPath
                // Cached per user and visit path, with no ETag, unlike the visit lists.
                Cloud2.applyRequiredActions(s.method(HttpMethod.GET), context)
                        .cache(context, userId, fullPath)
                        .getResponseAsync(Visit.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }
    }
}
