package com.renvator.evv.managers

import android.content.Context
import android.provider.Settings
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.evv.Configuration
import com.renvator.evv.models.AccessToken
import com.renvator.evv.models.CaregiverType
import com.renvator.evv.models.MessageCounter
import com.renvator.evv.models.MessageFilter
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Payer
import com.renvator.evv.models.PriorAuthorization
import com.renvator.evv.models.Provider
import com.renvator.evv.models.ReasonCode
import com.renvator.evv.models.UserDetails
import com.renvator.evv.models.UserMessage
import com.renvator.evv.models.UserProfileParameter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Cloud2 {

    // region User
    suspend fun setLastMessageReadId(context: Context, id: Int) {
        // Throws NullPointerException when no user is signed in, before any request is built.
        with(context, "users/${AccountManager.shared(context).currentUser!!.id}")
            .method(HttpMethod.PATCH)
            .params(lastMessageReadIdParams(id))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun getProviders(context: Context, patientId: String? = null): List<Provider> {
        // region patient id != null
        patientId?.let {
            return with(context, "recipients/$it/providers?sort=name,asc")
                .method(HttpMethod.POST)
                .params(providersParams())
                .applyRequiredActions(context)
                .getListResponseAsync(Provider.IN_VISIT_PARSER)
        }
        // endregion

        // Without a patient, list the providers of the signed-in user
        AccountManager.shared(context).currentUser!!.id.let {
            return with(context, "users/providers?userId=$it&sort=providerName,asc")
                .applyRequiredActions(context)
                .getResponseAsync(Provider.IN_USER_LIST_PARSER).items
        }
    }

    suspend fun searchRecipientsByProvider(context: Context, providerId: String, uiType: String, page: Int, keyword: String): List<Patient> {
        // Page size is fixed at 20, and results are sorted by first then last name.
        return with(context, "providers/$providerId/recipients/search?page=$page&size=20&pattern=$keyword&sort=firstName,lastName&visitSchedule=true&uiType=$uiType")
            .applyRequiredActions(context)
            .getResponseAsync(Patient.LIST_PARSER).items
    }

    suspend fun getPriorAuthorizations(context: Context, providerId: String, recipientId: String, payerId: String, keyword: String, date: String): List<PriorAuthorization> {
        // Only the first page of up to 100 authorizations is ever requested.
        return with(context, "payer/auth/$payerId/search?projection=authorizationWithTasksProjection&page=0&size=100")
            .method(HttpMethod.POST)
            .params(priorAuthorizationsParams(providerId, recipientId, keyword, date))
            .applyRequiredActions(context)
            .getResponseAsync(PriorAuthorization.LIST_PARSER).items
    }

    suspend fun getPayers(context: Context, providerId: String, recipientIds: List<String>): List<Payer> {
        return with(context, "recipients/payers/search-by-recipients?providerId=$providerId&sort=payer,asc")
            .method(HttpMethod.POST)
            .params(payersParams(recipientIds))
            .applyRequiredActions(context)
            .getListResponseAsync(Payer.PARSER)
    }

    suspend fun getAllActionTaken(context: Context, userId: String): List<ReasonCode> {
        // This differs from getAllReasonCode only in page size and body params. Both are cached
        // under the same "global" name.
        return with(context, "payer/ALL/reason-code/search-by-user/$userId?page=0&size=999&sort=displayText,asc")
            .method(HttpMethod.POST)
            .params(allActionTakenParams())
            .applyRequiredActions(context)
            .cache(context, "global")
            .getResponseAsync(ReasonCode.LIST_PARSER).items
    }

    suspend fun getAllReasonCode(context: Context, userId: String): List<ReasonCode> {
        return with(context, "payer/ALL/reason-code/search-by-user/$userId?page=0&size=998&sort=displayText,asc")
            .method(HttpMethod.POST)
            .params(allReasonCodeParams())
            .applyRequiredActions(context)
            .cache(context, "global")
            .getResponseAsync(ReasonCode.LIST_PARSER).items
    }

    suspend fun confirmInvitation(context: Context, linkId: String) {
        with(context, "providers/confirm-invitation?link=$linkId")
            .applyRequiredActions(context)
            .getResponseAsync()
    }
    // endregion

    // region Message
    suspend fun getAllUserMessages(context: Context, page: Int, filter: MessageFilter): List<UserMessage> {
        // This when is exhaustive, so adding a MessageFilter value fails to compile until it is
        // mapped here. CANCEL behaves like ALL_MESSAGES and sends no read filter.
        val read = when(filter) {
            MessageFilter.UNREAD -> false
            MessageFilter.READ -> true
            MessageFilter.ALL_MESSAGES -> null
            MessageFilter.CANCEL -> null
        }
        // The read parameter is appended only when a filter applies. For example, UNREAD on page 2
        // gives "users/messages?page=2&size=20&read=false".
        return with(context, "users/messages?page=$page&size=20" + if (read != null) { "&read=$read" } else { "" })
            .applyRequiredActions(context)
            .getResponseAsync(UserMessage.LIST_PARSER).items
    }

    suspend fun readMessage(context: Context, id: String): UserMessage {
        return with(context, "users/messages/read?id=$id")
            .applyRequiredActions(context)
            .getResponseAsync(UserMessage.PARSER)
    }

    suspend fun deleteMessages(context: Context, ids: List<String>) {
        with(context, "users/messages/dismiss")
            .method(HttpMethod.POST)
            .params(deleteMessagesParams(ids))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun getUnreadMessageCount(context: Context): MessageCounter {
        return with(context, "users/messages/unread/count")
            .applyRequiredActions(context)
            .getResponseAsync(MessageCounter.PARSER)
    }

    // endregion

    // region setting
    suspend fun updateUserInfo(context: Context, userProfileParameter: UserProfileParameter): UserDetails {
        // This uses the retryable call, unlike the other user requests here, and always sends
        // uiType=caregiver. It throws if no user is signed in.
        return with(context, "users/${AccountManager.shared(context).currentUser!!.id}?uiType=caregiver")
            .method(HttpMethod.PATCH)
            .setParameter(userProfileParameter)
            .applyRequiredActions(context)
            .getRetryableResponseAsync(UserDetails.PARSER)
    }
    // endregion

    // region User
    suspend fun getRecipientDetailInfo(context: Context, recipientId: String): Patient {
        return with(context, "recipients/$recipientId")
            .params(recipientDetailInfoParams())
            .applyRequiredActions(context)
            .getResponseAsync(Patient.DETAIL)
    }
    // endregion

    suspend fun login(userName: String, password: String): AccessToken {
        // Called without a Context, so this request skips applyRequiredActions and tracks with
        // null. The token endpoint comes from Configuration.keyCloak, and the OAuth form fields
        // are sent URL-encoded.
        return Configuration.keyCloak.let {
            create(null, it.accessTokenUri)
                .params(loginParams(it, userName, password))
                .method(HttpMethod.POST)
                .parameterEncodeType(ServiceBuilder.ParameterEncodeType.URL_ENCODED)
                .track(null)
                .getRetryableResponseAsync(AccessToken.PARSER)
        }
    }

    /**
     * JSONObject.put is declared to throw JSONException. The body is a one-element array,
     * [{"name":"LANGUAGE","value":language}].
     */
    @Throws(JSONException::class)
    suspend fun setPreferredLanguage(context: Context, userId: String, language: String): String {
        return with(context, "users/$userId/configurations")
            .method(HttpMethod.PATCH)
            .params(preferredLanguageParams(JSONArray().put(JSONObject().put("name", "LANGUAGE").put("value", language))))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun logout(context: Context, userId: String, deviceToken: String, token: String) {
        // The device segment is the Settings.Secure ANDROID_ID of this device. The logout token
        // goes in the headers, and the device token goes in the body.
        with(context, "users/$userId/devices/${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)}/android/logout")
            .method(HttpMethod.PUT)
            .params(logoutParams(deviceToken))
            .headers(logoutHeaders(token))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun setLoginSuccess(context: Context) {
        with(context, "users/login-success")
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun getCaregiverTypes(context: Context): List<CaregiverType> {
        // This uses track(context) in place of applyRequiredActions, so it bypasses whatever that
        // step adds to the other requests.
        return with(context, "users/lists/user-type").track(context)
            .getListResponseAsync(CaregiverType.PARSER)
    }

}
