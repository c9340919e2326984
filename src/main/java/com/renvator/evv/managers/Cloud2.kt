/*
 * Builds and sends every HTTP request the app makes to its backend: sign-up and password flows,
 * OAuth token exchange, users, recipients, messages, visits, activities, notes, signatures and
 * address lookup. Most calls go through with(), which delegates to create() for a ServiceBuilder
 * aimed at the current environment host. The caller then sets method and parameters, runs
 * applyRequiredActions (reauthorize and track), may add caching or ETag, and finishes with a
 * parser that turns the body into models. VisitRepository wraps most of its calls in a catch that
 * probes visits/health on server-class errors and then rethrows the original exception. The nested
 * Auth object reads BASE_URL and url instead, so those lateinit fields must be assigned before it
 * is used.
 */
package com.renvator.evv.managers

import android.content.Context
import android.net.Uri
import android.provider.Settings as AndroidSettings
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.HttpMultiFileUploadClient
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.HttpUploadClient
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.core.kotlin.net.datacontract.createObject
import com.renvator.evv.Configuration
import com.renvator.evv.models.AccessToken
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.Address
import com.renvator.evv.models.AddressLookUpResponse
import com.renvator.evv.models.CancelVisit
import com.renvator.evv.models.CaregiverType
import com.renvator.evv.models.CompletedVisit
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.CreatedActivity
import com.renvator.evv.models.CreatedVisit
import com.renvator.evv.models.Document
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.FailureLoginStatus
import com.renvator.evv.models.Link
import com.renvator.evv.models.ListResult
import com.renvator.evv.models.MessageCounter
import com.renvator.evv.models.MessageFilter
import com.renvator.evv.models.NetworkServiceHealth
import com.renvator.evv.models.NewActivityParameter
import com.renvator.evv.models.Note
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Payer
import com.renvator.evv.models.PayerList
import com.renvator.evv.models.PayerRelation
import com.renvator.evv.models.PendingNote
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.Physician
import com.renvator.evv.models.PlaceDetails
import com.renvator.evv.models.PriorAuthorization
import com.renvator.evv.models.Provider
import com.renvator.evv.models.Questionnaire
import com.renvator.evv.models.ReasonCode
import com.renvator.evv.models.RecipientAuthorizationResponse
import com.renvator.evv.models.RegistrationParameter
import com.renvator.evv.models.RequiredActions
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.Service
import com.renvator.evv.models.Signer
import com.renvator.evv.models.State
import com.renvator.evv.models.SystemMessage
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.TermsOfUse
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.UploadedFile
import com.renvator.evv.models.User
import com.renvator.evv.models.UserDetails
import com.renvator.evv.models.UserMessage
import com.renvator.evv.models.UserProfileParameter
import com.renvator.evv.models.ValidationMessage
import com.renvator.evv.models.Visit
import com.renvator.evv.models.VisitStatus
import com.renvator.evv.models.parameters.NewAddressParameter
import com.renvator.evv.models.parameters.VisitQuestionnaireAnswersParameter
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.models.typecode.TypeCodeDetail
import com.renvator.evv.utils.TellusEnvironment
import java.util.Date
import kotlin.jvm.internal.Ref
import java.util.logging.ConsoleHandler
import java.util.logging.Level
import java.util.logging.LogManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton whose only mutable state is maintenanceService, BASE_URL and url; every request
 * builder is created fresh per call.
 */
object Cloud2 {
    /**
     * Page size 20, used by recipient, message, physician and note searches.
     */
    private const val LIMIT = 20
    /**
     * Page size 15, used by the paged visit and activity searches.
     */
    private const val LIMIT_EVENTS = 15
    /**
     * Evaluates to 168 + 32 = 200 and is the single-page size getAllVisits asks for.
     */
    private const val LIMIT_FOR_WEEKLY = (24 * 7) + 32
    private const val DEFAULT_PAGE = 0
    /**
     * MAX (999) sizes getAllActionTaken; MAX_ALT (998) sizes getAllReasonCode and the signer
     * lists, so those otherwise similar requests differ in URL.
     */
    private const val MAX = 999
    private const val MAX_ALT = MAX - 1

    /**
     * Re-read on every access, so a change to Configuration.currentEnvironment affects the next
     * request; the trailing slash means relative paths below are written without a leading one.
     */
    private val path: String
        get() = "${Configuration.currentEnvironment.host}/"

    /**
     * Every builder starts as a GET with JSON-preferred encoding; shouldIgnoreOffline forces the
     * offline flag to false, otherwise OfflineManager.isOfflineByUser is passed through.
     */
    private fun create(context: Context?, url: String, shouldIgnoreOffline: Boolean = false): ServiceBuilder {
        return ServiceBuilder(url, if (shouldIgnoreOffline) false else OfflineManager.isOfflineByUser)
                .method(HttpMethod.GET)
                .parameterEncodeType(ServiceBuilder.ParameterEncodeType.JSON_PREFERRED).apply {
                    // A bearer token is attached only when a context is given; null-context
                    // builders (registration, token, public endpoints) go out unauthenticated.
                    context ?.let { ctx -> this.authorize(AccountManager.shared(ctx).accessToken) }
                }
    }

    /**
     * Plain concatenation with the host prefix, e.g. "users/details" becomes
     * "<host>/users/details"; no separator is inserted.
     */
    private fun with(context: Context?, path: String, shouldIgnoreOffline: Boolean = false) = create(context, this.path + path, shouldIgnoreOffline)

    /**
     * Context-free overload for requests that carry no access token.
     */
    private fun with(api: String) = with(null, api)

    /**
     * Uses the link's href as the full URL, without the host prefix the other overloads add.
     */
    private fun with(context: Context?, link: Link) = create(context, link.href)

    /**
     * With a context the builder is reauthorized and tracked against it; without one it is only
     * tracked with null. The result is a NetworkBuilder, so cache and enableETag are chained after
     * this step.
     */
    private fun ServiceBuilder.applyRequiredActions(context: Context?): NetworkBuilder {
        return if (context != null) this.reauthorize(context).track(context) else this.track(null)
    }

    /**
     * The extension above and this function compile to the same JVM static signature
     * (ServiceBuilder, Context), so the JvmName is needed to keep both in one class.
     */
    @JvmName("applyRequiredActionsTo")
    private fun applyRequiredActions(s: ServiceBuilder, context: Context?) = s.applyRequiredActions(context)

    // The key builders that the requests below pass to params and headers.
    private fun lastMessageReadIdParams(id: Int) = SetLastMessageReadIdParams(id)
    /**
     * These wrappers only construct the parameter objects; each request passes the result to
     * params() or headers().
     */
    private fun providersParams() = ProvidersParams
    private fun priorAuthorizationsParams(providerId: String, recipientId: String, keyword: String, date: String) = PriorAuthorizationsParams(providerId, recipientId, keyword, date)
    private fun payersParams(recipientIds: List<String>) = PayersParams(recipientIds)
    private fun allActionTakenParams() = AllActionTakenParams
    private fun allReasonCodeParams() = AllReasonCodeParams
    private fun deleteMessagesParams(ids: List<String>) = DeleteMessagesParams(ids)
    private fun recipientDetailInfoParams() = RecipientDetailInfoParams
    private fun loginParams(config: Configuration.KeyCloak, userName: String, password: String) = LoginParams(config, userName, password)
    private fun preferredLanguageParams(arr: JSONArray) = SetPreferredLanguageParams(arr)
    private fun logoutParams(deviceToken: String) = LogoutResponseParams(deviceToken)
    private fun logoutHeaders(token: String) = LogoutResponseHeaders(token)
    private fun typeCodeSublistParams(id: String, providerId: String, payerId: String?) = TypeCodeSublistParams(id, providerId, payerId)
    private fun typeCodeSublistCachedParams(id: String, providerId: String, payerId: String) = TypeCodeSublistCachedParams(id, providerId, payerId)
    /**
     * A val, so it is read once at object initialisation and shared by every getStates call.
     */
    private val statesSearchParams = StatesParams
    /**
     * The language is handed over inside a Ref.ObjectRef holder, with element set to the code
     * chosen in getQuestionnaire.
     */
    private fun questionnaireParams(visitId: String, payerId: String, recipientServiceId: String, language: String) = QuestionnaireParams(visitId, payerId, recipientServiceId, Ref.ObjectRef<String>().apply { element = language })
    private fun recipientsAuthorizationsParams(userId: String, recipientId: String) = RecipientsAuthorizationsParams(userId, recipientId)
    /**
     * Visit page queries and the single large page in getAllVisits use separate parameter types
     * over the same date range and optional recipient.
     */
    private fun visitsBuilderParams(fromDate: Date, toDate: Date, recipientId: String?) = VisitsParams(fromDate, toDate, recipientId)
    private fun allVisitsBuilderParams(fromDate: Date, toDate: Date, recipientId: String?) = AllVisitsParams(fromDate, toDate, recipientId)


    // Common
    suspend fun register(parameter: RegistrationParameter) {
        // Unauthenticated POST whose body comes from the parameter object; sent once without retry
        // and the response body is discarded.
        with("users/registration")
                .setParameter(parameter)
                .method(HttpMethod.POST)
                .track(null)
                .getResponseAsync()
    }

    /**
     * Unauthenticated POST with a single contact field, sent through the retrying response path.
     */
    suspend fun resetPassword(contact: String) {
        with("users/reset-password")
                .method(HttpMethod.POST)
                .params { put("contact", contact) }
                .track(null)
                .getRetryableResponseAsync()
    }

    /**
     * Same shape as resetPassword, against the forgot-username endpoint.
     */
    suspend fun retrieveUsername(contact: String) {
        with("users/forgot-username")
                .method(HttpMethod.POST)
                .params { put("contact", contact) }
                .track(null)
                .getRetryableResponseAsync()
    }

    /**
     * The old password is sent next to the new one; with a null context the request carries no
     * token and is only tracked.
     */
    suspend fun changePassword(context: Context?, oldPassword: String, password: String) {
        with(context, "users/change-password")
                .method(HttpMethod.POST)
                .params {
                    put("oldPassword", oldPassword)
                    put("password", password)
                }
                .applyRequiredActions(context)
                .getRetryableResponseAsync()
    }

    /**
     * A public endpoint that identifies the account by username, for accounts that cannot sign in
     * normally yet; a non-null context still adds the token and reauthorization.
     */
    suspend fun changePasswordForRequiredActions(context: Context?, username: String, oldPassword: String, password: String) {
        with(context, "public/users/change-password")
                .method(HttpMethod.POST)
                .params {
                    put("username", username)
                    put("oldPassword", oldPassword)
                    put("password", password)
                }
                .applyRequiredActions(context)
                .getRetryableResponseAsync()
    }


    // Token
    suspend fun refreshToken(refreshToken: String) = getToken("refresh_token", refreshToken, "refresh_token")

    /**
     * The grant type and field name differ per flow: here the value travels as "code" with
     * grant_type authorization_code, while refreshToken sends it as "refresh_token" with
     * grant_type refresh_token.
     */
    suspend fun authorizeToken(authorizationCode: String) = getToken("code", authorizationCode, "authorization_code")

    /**
     * Posts a form-encoded OAuth request to the token URI from Configuration.keyCloak, adding the
     * client id and one grant-specific field, and parses the body with AccessToken.PARSER through
     * the retrying path.
     */
    private suspend fun getToken(name: String, value: String, grantType: String): AccessToken {
        val keyCloak = Configuration.keyCloak
        return create(null, keyCloak.accessTokenUri)
                .params {
                    put("grant_type", grantType)
                    put("client_id", keyCloak.clientId)
                    put(name, value)
                }
                .method(HttpMethod.POST)
                .parameterEncodeType(ServiceBuilder.ParameterEncodeType.URL_ENCODED)
                .track(null)
                .getRetryableResponseAsync(AccessToken.PARSER)
    }

    /**
     * The username is placed straight into the query string, so Uri.encode escapes characters such
     * as spaces or '+'.
     */
    suspend fun failureLoginStatus(username: String) = create(null, path + "public/users/failure-login-status?username=" + Uri.encode(username))
            .getResponseAsync(FailureLoginStatus.PARSER)

    /**
     * The body is read as a JSON array of strings through Gson, with RequiredActionsListType
     * supplying the generic type. Gson returns null for an empty body, which the !! then turns
     * into a NullPointerException.
     */
    suspend fun accountRequiredActions(username: String) = create(null, path + "public/users/required-actions?username=" + Uri.encode(username))
            .getResponseAsync()
            .let { GsonBuilder().create().fromJson<ArrayList<String>>(it, RequiredActionsListType().type)!! }
            .let { RequiredActions(it) }


    // User
    suspend fun userInfo(credentials: Credentials) = with("users/details")
            .authorize(credentials)
            .track(null)
            .getRetryableResponseAsync(UserDetails.PARSER)

    /**
     * Registers the push registration id for this device under the signed-in user, using the
     * Android ID as the device path segment.
     */
    suspend fun sendRegistrationId(context: Context, registrationId: String) {
        val android_id = AndroidSettings.Secure.getString(context.contentResolver, AndroidSettings.Secure.ANDROID_ID)
        // Throws NullPointerException when no user is signed in, before any request is built.
        val account = AccountManager.shared(context).currentUser!!
        // Tracking is keyed by account.id rather than by context, unlike the applyRequiredActions
        // calls elsewhere.
        with(context, "users/" + account.id + "/devices/" + android_id + "/android")
                .method(HttpMethod.PUT)
                .params {
                    put("registrationId", registrationId)
                    put("packageName", context.packageName)
                }
                .reauthorize(context)
                .track(account.id)
                .getResponseAsync()
    }


    // Recipients
    suspend fun searchRecipients(context: Context, uiType: String, page: Int, keyword: String): List<Patient> {
        // Needed only for the cache key; throws if nobody is signed in.
        val account = AccountManager.shared(context).currentUser!!
        // Page, size, sort and uiType are in the query while the keyword goes into the body, so
        // two searches that differ only by keyword share one URL.
        with(context, "recipients/search?projection=recipientFullNameProjection&sort=firstName,lastName&size=$LIMIT&page=$page&uiType=$uiType")
                .params { put("keyword", keyword) }
                .run {
                    // The cache key is the path taken before the request becomes a JSON POST
                    val fullPath = this.fullPath
                    // The order matters: fullPath is read before the switch to a JSON POST, and
                    // the result is cached under the user id with that path.
                    parameterEncodeType(ServiceBuilder.ParameterEncodeType.JSON).method(HttpMethod.POST).applyRequiredActions(context).cache(context, account.id, fullPath)
                }
                .getResponseAsync(Patient.LIST_PARSER)
                .let(ListResult<Patient>::items)
                .let { items -> return items }
    }


    // Addresses
    suspend fun createAddressWith(context: Context?, recipientId: String, providerId: String, newAddressParameter: NewAddressParameter): Address {
        // recipientId and providerId are interpolated into the query without encoding; the new
        // address goes in the POST body.
        with(context, "recipients/addresses?recipientId=$recipientId&projection=addressProjection&uiType=Provider&providerId=$providerId")
                .method(HttpMethod.POST)
                .setParameter(newAddressParameter)
                .applyRequiredActions(context)
                .getResponseAsync(Address.PARSER)
                .let { return it }
    }

    /**
     * Server sorts by city ascending; the paged ListResult wrapper is unwrapped to its items.
     */
    suspend fun getAddressesByPatientId(context: Context?, id: String, providerId: String): List<Address> {
        return with(context, "recipients/addresses/recipient/" + id + "/provider/" + providerId + "?sort=city,asc")
                .applyRequiredActions(context)
                .getResponseAsync(Address.LIST_PARSER)
                .let(ListResult<Address>::items)
                .let { return it }
    }


    // Tasks
    suspend fun getServicesWithTasksIncluded(context: Context?, providerId: String, payerId: String): List<Service> {
        // The body is parsed as a bare list with getListResponseAsync rather than a ListResult
        // page.
        return with(context, "providers/" + providerId + "/payer/" + payerId)
                .applyRequiredActions(context)
                .getListResponseAsync(Service.PARSER)
                .let { return it }
    }


    // Payer
    suspend fun getAllProcedureCodesByUser(context: Context?, userId: String): List<PayerRelation> {
        // GET is set explicitly although create already defaults to it; the PayerList wrapper is
        // unwrapped to its payers.
        return with(context, "payer/procedure-code/ALL/" + userId)
                .method(HttpMethod.GET)
                .applyRequiredActions(context)
                .getResponseAsync(PayerList.PARSER)
                .let(PayerList::payers)
                .let { return it }
    }


    // Files
    suspend fun uploadAvatar(context: Context, data: ByteArray): UploadedFile {
        // Skips ServiceBuilder entirely: the bytes go out through HttpUploadClient as
        // "avatar.jpeg" with the current access token, and the returned string is parsed into an
        // UploadedFile. No tracking call is made.
        return HttpUploadClient(data, "avatar.jpeg", path + "users/avatar")
                .authorize(AccountManager.shared(context).accessToken)
                .startWithReauthorize(context)
                .let { createObject<UploadedFile>(UploadedFile.PARSER, it) }
    }

    suspend fun getUserAvatar(context: Context?, userId: String): UploadedFile {
        // Reads the avatar record of any user id, not only the signed-in one.
        with(context, "users/" + userId + "/avatar")
                .applyRequiredActions(context)
                .getResponseAsync(UploadedFile.PARSER)
                .let { return it }
    }

    suspend fun getDocuments(context: Context?, patientId: String): List<Document> {
        // The patient id is sent as a parameter on a GET; the page wrapper is reduced to its
        // items.
        with(context, "recipients/document/search")
                .params { put("patientId", patientId) }
                .applyRequiredActions(context)
                .getResponseAsync(Document.LIST_PARSER)
                .let(ListResult<Document>::items)
                .let { return it }
    }


    // region User
    suspend fun setLastMessageReadId(context: Context, id: Int) {
        // PATCHes the signed-in user's record; throws NullPointerException if there is no current
        // user.
        with(context, "users/${AccountManager.shared(context).currentUser!!.id}")
            .method(HttpMethod.PATCH)
            .params(lastMessageReadIdParams(id))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun getUnreadSystemMessages(context: Context): List<SystemMessage> {
        // Parsed as a bare list of unread system messages.
        return with(context, "users/system-messages/unread")
            .applyRequiredActions(context)
            .getListResponseAsync(SystemMessage.PARSER)
    }

    /**
     * Two different endpoints and parsers: a given patientId returns that recipient's providers
     * (POST, bare list), and no patientId returns the signed-in user's providers (GET, paged).
     * Each branch returns from inside its let.
     */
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
            // Only reached when patientId is null; the user id comes from AccountManager and
            // throws if nobody is signed in.
            return with(context, "users/providers?userId=$it&sort=providerName,asc")
                .applyRequiredActions(context)
                .getResponseAsync(Provider.IN_USER_LIST_PARSER).items
        }
    }

    suspend fun searchRecipientsByProvider(context: Context, providerId: String, uiType: String, page: Int, keyword: String): List<Patient> {
        // Here the keyword is URL-encoded into the query as "pattern", unlike searchRecipients,
        // which sends it in the body.
        return with(context, "providers/$providerId/recipients/search?page=$page&size=$LIMIT&pattern=${Uri.encode(keyword)}&sort=firstName,lastName&visitSchedule=true&uiType=$uiType")
            .applyRequiredActions(context)
            .getResponseAsync(Patient.LIST_PARSER).items
    }

    suspend fun getPriorAuthorizations(context: Context, providerId: String, recipientId: String, payerId: String, keyword: String, date: String): List<PriorAuthorization> {
        // Always requests page 0 with size 100, so at most 100 authorizations come back per call.
        return with(context, "payer/auth/$payerId/search?projection=authorizationWithTasksProjection&page=$DEFAULT_PAGE&size=100")
            .method(HttpMethod.POST)
            .params(priorAuthorizationsParams(providerId, recipientId, keyword, date))
            .applyRequiredActions(context)
            .getResponseAsync(PriorAuthorization.LIST_PARSER).items
    }

    suspend fun getPayers(context: Context, providerId: String, recipientIds: List<String>): List<Payer> {
        // The recipient ids go in the POST body; results are sorted by payer and parsed as a bare
        // list.
        return with(context, "recipients/payers/search-by-recipients?providerId=$providerId&sort=payer,asc")
            .method(HttpMethod.POST)
            .params(payersParams(recipientIds))
            .applyRequiredActions(context)
            .getListResponseAsync(Payer.PARSER)
    }

    suspend fun getAllActionTaken(context: Context, userId: String): List<ReasonCode> {
        // Cached with "global" where user-scoped calls pass a user id; the userId still varies the
        // URL.
        return with(context, "payer/ALL/reason-code/search-by-user/$userId?page=$DEFAULT_PAGE&size=$MAX&sort=displayText,asc")
            .method(HttpMethod.POST)
            .params(allActionTakenParams())
            .applyRequiredActions(context)
            .cache(context, "global")
            .getResponseAsync(ReasonCode.LIST_PARSER).items
    }

    suspend fun getAllReasonCode(context: Context, userId: String): List<ReasonCode> {
        // Same endpoint as getAllActionTaken but with size 998 and a different parameter object.
        return with(context, "payer/ALL/reason-code/search-by-user/$userId?page=$DEFAULT_PAGE&size=$MAX_ALT&sort=displayText,asc")
            .method(HttpMethod.POST)
            .params(allReasonCodeParams())
            .applyRequiredActions(context)
            .cache(context, "global")
            .getResponseAsync(ReasonCode.LIST_PARSER).items
    }

    suspend fun confirmInvitation(context: Context, linkId: String) {
        // A GET that carries the invitation link id unencoded in the query; the response is
        // discarded.
        with(context, "providers/confirm-invitation?link=$linkId")
            .applyRequiredActions(context)
            .getResponseAsync()
    }
    // endregion

    // region Message
    suspend fun getAllUserMessages(context: Context, page: Int, filter: MessageFilter): List<UserMessage> {
        // Maps the filter to the optional read flag: UNREAD gives false, READ gives true, and
        // ALL_MESSAGES and CANCEL send no flag. For example, page 2 with UNREAD requests
        // "users/messages?page=2&size=20&read=false".
        val read = when(filter) {
            MessageFilter.UNREAD -> false
            MessageFilter.READ -> true
            MessageFilter.ALL_MESSAGES -> null
            MessageFilter.CANCEL -> null
        }
        // The whole if-expression is appended, so a null read adds nothing to the query.
        return with(context, "users/messages?page=$page&size=$LIMIT" + if (read != null) { "&read=$read" } else { "" })
            .applyRequiredActions(context)
            .getResponseAsync(UserMessage.LIST_PARSER).items
    }

    suspend fun readMessage(context: Context, id: String): UserMessage {
        // GET with the message id in the query; the response is parsed as one UserMessage.
        return with(context, "users/messages/read?id=$id")
            .applyRequiredActions(context)
            .getResponseAsync(UserMessage.PARSER)
    }

    suspend fun deleteMessages(context: Context, ids: List<String>) {
        // Dismisses several messages in one POST, with the ids in the body.
        with(context, "users/messages/dismiss")
            .method(HttpMethod.POST)
            .params(deleteMessagesParams(ids))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun getUnreadMessageCount(context: Context): MessageCounter {
        // Returns only the counter object, not the messages.
        return with(context, "users/messages/unread/count")
            .applyRequiredActions(context)
            .getResponseAsync(MessageCounter.PARSER)
    }

    // endregion

    // region setting
    suspend fun updateUserInfo(context: Context, userProfileParameter: UserProfileParameter): UserDetails {
        // PATCHes the signed-in user's profile through the retrying path and returns the updated
        // details.
        return with(context, "users/${AccountManager.shared(context).currentUser!!.id}?uiType=caregiver")
            .method(HttpMethod.PATCH)
            .setParameter(userProfileParameter)
            .applyRequiredActions(context)
            .getRetryableResponseAsync(UserDetails.PARSER)
    }
    // endregion

    // region User
    suspend fun getRecipientDetailInfo(context: Context, recipientId: String): Patient {
        // A GET that still sends a parameter object; parsed with Patient.DETAIL rather than a list
        // parser.
        return with(context, "recipients/$recipientId")
            .params(recipientDetailInfoParams())
            .applyRequiredActions(context)
            .getResponseAsync(Patient.DETAIL)
    }
    // endregion

    suspend fun login(userName: String, password: String): AccessToken {
        // Resource-owner password login against the same token URI as getToken, form-encoded and
        // retried, without any context or existing token.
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
     * The annotation exposes JSONException to Java callers; JSONObject.put declares it.
     */
    @Throws(JSONException::class)
    suspend fun setPreferredLanguage(context: Context, userId: String, language: String): String {
        // The body is a one-element array, [{"name":"LANGUAGE","value":<language>}], PATCHed to
        // the user's configurations, and the raw response string is returned.
        return with(context, "users/$userId/configurations")
            .method(HttpMethod.PATCH)
            .params(preferredLanguageParams(JSONArray().put(JSONObject().put("name", "LANGUAGE").put("value", language))))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    /**
     * The device is identified by Android ID as in sendRegistrationId; the given token is sent
     * through the logout headers in addition to the context's authorization.
     */
    suspend fun logout(context: Context, userId: String, deviceToken: String, token: String) {
        with(context, "users/$userId/devices/${AndroidSettings.Secure.getString(context.contentResolver, AndroidSettings.Secure.ANDROID_ID)}/android/logout")
            .method(HttpMethod.PUT)
            .params(logoutParams(deviceToken))
            .headers(logoutHeaders(token))
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun setLoginSuccess(context: Context) {
        // A plain GET that only records a successful login; the response is discarded.
        with(context, "users/login-success")
            .applyRequiredActions(context)
            .getResponseAsync()
    }

    suspend fun getCaregiverTypes(context: Context): List<CaregiverType> {
        // Tracked with the context but not reauthorized, unlike the applyRequiredActions calls.
        return with(context, "users/lists/user-type").track(context)
            .getListResponseAsync(CaregiverType.PARSER)
    }



    suspend fun getTermsOfUseContent(context: Context): TermsOfUse {
        // Cloud2.with is the same private helper as the unqualified with used above.
        val s = Cloud2.with(context, "users/latest-term")
        return applyRequiredActions(s, context).getResponseAsync(TermsOfUse.PARSER)
    }

    suspend fun acceptTermsOfUse(context: Context) {
        // PUT with no body; the response is discarded.
        val s = Cloud2.with(context, "users/accept-term").method(HttpMethod.PUT)
        applyRequiredActions(s, context).getResponseAsync()
    }

    suspend fun getTypeCodeSublist(context: Context, id: String, providerId: String, payerId: String?): List<TypeCodeDetail> {
        // payerId may be null here, while the cached variant below requires one.
        val s = Cloud2.with(context, "users/type-code-list/find?uiType=Provider").method(HttpMethod.POST).params(typeCodeSublistParams(id, providerId, payerId))
        return applyRequiredActions(s, context).getListResponseAsync(TypeCodeDetail.PARSER)
    }

    suspend fun getTypeCodeSublistCached(context: Context, id: String, providerId: String, payerId: String): List<TypeCodeDetail> {
        var s = Cloud2.with(context, "users/type-code-list/find?uiType=Provider").method(HttpMethod.POST).params(typeCodeSublistCachedParams(id, providerId, payerId))
        // Same request as getTypeCodeSublist with a non-null payer, cached under "global".
        return applyRequiredActions(s, context).cache(context, "global").getListResponseAsync(TypeCodeDetail.PARSER)
    }

    suspend fun getStates(context: Context): List<State> {
        // Fixed page 0 with size 60 sorted by description, so at most 60 states are returned.
        var s = Cloud2.with(context, "users/type-code-list/search?page=$DEFAULT_PAGE&&size=60&&sort=description,asc").params(statesSearchParams).method(HttpMethod.POST)
        return applyRequiredActions(s, context).getResponseAsync(State.LIST_PARSER).items
    }

    fun getSkinJson(context: Context, skinName: String?): Terminology {
        // Not a network call and not suspending: the terminology is read from MockResource for the
        // given skin name, which may be null.
        return MockResource.getSkinJSON(context, skinName)
    }

    suspend fun getQuestionnaire(context: Context, visitId: String, recipientServiceId: String, payerId: String): Questionnaire {
        // A null locale or language falls through to the else branch.
        val locale = Settings.shared(context).locale?.language
        // Map the app language to the questionnaire language code
        val language = when (locale) {
            "en" -> "ENG"
            "es" -> "SPA"
            "ru" -> "RUS"
            else -> "ENG"
        }
        // Worked case: app language "es" sends "SPA", while "fr" or a missing locale sends "ENG".
        val s = Cloud2.with(context, "visits/questionnaire/simplified-search").method(HttpMethod.POST).params(questionnaireParams(visitId, payerId, recipientServiceId, language))
        return applyRequiredActions(s, context).getResponseAsync(Questionnaire.PARSER)
    }

    suspend fun submitQuestionnaireAnaswer(context: Context, parameter: VisitQuestionnaireAnswersParameter) {
        // Answers are posted as one parameter object; the response is discarded.
        val s = Cloud2.with(context, "visits/answer").method(HttpMethod.POST).setParameter(parameter)
        applyRequiredActions(s, context).getResponseAsync()
    }

    suspend fun getRecipientsAuthorizations(context: Context, userId: String, recipientId: String): RecipientAuthorizationResponse {
        // Always queries the ALL payer path, with user and recipient in the body.
        val s = Cloud2.with(context, "payer/authorizations/ALL/recipient-authorizations").method(HttpMethod.POST).params(recipientsAuthorizationsParams(userId, recipientId))
        return applyRequiredActions(s, context).getResponseAsync(RecipientAuthorizationResponse.PARSER)
    }


    /**
     * Public mutable flag, false until some caller sets it.
     */
    var maintenanceService: Boolean = false

    /**
     * Both are lateinit: reading either before assignment throws
     * UninitializedPropertyAccessException, which Auth.getPath would hit.
     */
    lateinit var BASE_URL: String
    lateinit var url: String

    /**
     * Unlike the rest of this object, Auth builds its URLs from BASE_URL and url rather than the
     * environment host.
     */
    object Auth: MixedContentFileManager() {
        private fun getPath(): String {
            // Plain concatenation with no separators, so BASE_URL "x/" and url "y/" give
            // "x/y/auth/".
            return "${BASE_URL}${url}auth/"
        }

        suspend fun getAccessLevels(
            context: Context,
            credentials: Credentials
        ): Array<String>? {
            val path = "${getPath()}accessLevels"
            // Authorized with the credentials passed in rather than the stored access token.
            val obj = GetNetworkRequest<String?>(path).authorize(credentials).recognizeMixedResponse()
            // The safe cast yields null unless the response object is a String array at runtime.
            return obj as? Array<String>
        }
    }

    /**
     * Visit-related requests; most methods catch any failure, hand it to
     * checkIfVisitsServiceIsDownWithException and rethrow the same exception, so callers still see
     * the original error.
     */
    object VisitRepository {
        /**
         * Fetches one page (15 per page) of visits in the date range, for one recipient or all
         * when recipientId is null, sorted by scheduled start time.
         */
        suspend fun getVisits(context: Context, recipientId: String?, uiType: String, fromDate: Date, toDate: Date, page: Int = 0, sortByDesc: Boolean = false): List<Visit> {
            val userId = AccountManager.shared(context).currentUser!!.id
            val sort = if (sortByDesc) "desc" else "asc"
            val s = Cloud2.with(context, "visits/search?page=$page&&size=$LIMIT_EVENTS&&sort=scheduledStartTime,$sort&projection=visitProjection&uiType=$uiType").params(visitsBuilderParams(fromDate, toDate, recipientId))
            // Captured before the method changes to POST; it includes page and sort, so each page
            // has its own ETag and cache entry.
            val fullPath = s.fullPath
            return try {
                // The original builder s is passed to enableETag together with the user id and
                // path.
                applyRequiredActions(s.method(HttpMethod.POST), context)
                        .enableETag(context, s, userId, fullPath)
                        .cache(context, userId, fullPath)
                        .getResponseAsync(Visit.LIST_PARSER)
                        .items
            } catch (e: Exception) {
                // Server-class failures trigger a health probe; the original exception is rethrown
                // either way.
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        /**
         * Always fetches page 0 with size 200 (LIMIT_FOR_WEEKLY), so a range with more than 200
         * visits is cut off.
         */
        suspend fun getAllVisits(context: Context, recipientId: String?, uiType: String, fromDate: Date, toDate: Date, sortByDesc: Boolean = false): List<Visit> {
            val userId = AccountManager.shared(context).currentUser!!.id
            val sort = if (sortByDesc) "desc" else "asc"
            var s = Cloud2.with(context, "visits/search?page=$DEFAULT_PAGE&&size=$LIMIT_FOR_WEEKLY&&sort=scheduledStartTime,$sort&projection=visitProjection&uiType=$uiType").params(allVisitsBuilderParams(fromDate, toDate, recipientId))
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

        /**
         * The user lookup is inside the try, so a missing current user's NullPointerException also
         * goes through the health-check path before being rethrown.
         */
        suspend fun getVisit(context: Context, visitId: String): Visit {
            return try {
                val userId = AccountManager.shared(context).currentUser!!.id
                val s = Cloud2.with(context, "visits/$visitId")
                val fullPath = s.fullPath
                // GET cached per user under the visit's path.
                Cloud2.applyRequiredActions(s.method(HttpMethod.GET), context)
                        .cache(context, userId, fullPath)
                        .getResponseAsync(Visit.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        // Visits service: update, verify, cancel and validate visits, create and list activities.
        suspend fun updateVisit(
            context: Context,
            parameter: UpdateVisitParameter
        ) {
            // Tracked with the context but not reauthorized, unlike verifyVisit.
            try {
                // Check if in manual offline mode
                if (Settings.shared(context).isOfflineByUser) {
                    // Nothing is sent while the user has chosen offline mode; the thrown 500 goes
                    // through the catch below like any other failure.
                    throw HttpStatusException("Internal Server Error", 500)
                }

                with(
                    context = context,
                    path = "visits/update"
                ).method(method = HttpMethod.POST)
                    .setParameter(parameter)
                    .track(context)
                    .getResponseAsync()
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }

        suspend fun verifyVisit(
            context: Context,
            parameter: PendingVisit
        ): CompletedVisit? {
            try {
                // Check if in manual offline mode
                if (Settings.shared(context).isOfflineByUser) {
                    throw HttpStatusException("Internal Server Error", 500)
                }

                // Same offline gate as updateVisit, then a POST whose result may be null.
                return with(
                    context = context,
                    path = "visits/complete"
                ).method(method = HttpMethod.POST)
                    .setParameter(parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = CompletedVisit.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }

        /**
         * Unlike its neighbours there is no catch here, so failures propagate without a health
         * probe.
         */
        suspend fun cancelVisit(
            context: Context,
            parameter: CancelVisit
        ) {

            with(
                context = context,
                path = "visits/cancel"
            )
                .method(method = HttpMethod.PATCH)
                .setParameter(parameter)
                .applyRequiredActions(context)
                .getResponseAsync()
        }

        /**
         * Server-side validation of a new visit before creation; a null result is passed through
         * unchanged.
         */
        suspend fun validateNewVisit(
            context: Context,
            parameter: CreateNewVisitParameter
        ): ValidationMessage? {

            try {
                return with(
                    context = context,
                    path = "visits/validate"
                )
                    .method(method = HttpMethod.POST)
                    .setParameter(parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = ValidationMessage.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }

        }

        /**
         * Validation against a specific payer's prior authorizations, with payerId in the path.
         */
        suspend fun validateVisitPA(
            context: Context,
            parameter: CreateNewVisitParameter,
            payerId: String
        ): ValidationMessage? {

            try {
                return with(
                    context = context,
                    path = "payer/visits/${payerId}/validate"
                )
                    .method(method = HttpMethod.POST)
                    .setParameter(parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = ValidationMessage.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }

        }

        /**
         * Creates the visit from the same parameter type that validateNewVisit checks.
         */
        suspend fun createNewVisit(
            context: Context,
            parameter: CreateNewVisitParameter
        ): CreatedVisit? {

            try {
                return with(
                    context = context,
                    path = "visits/create"
                )
                    .method(method = HttpMethod.POST)
                    .setParameter(parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = CreatedVisit.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }

        /**
         * Pages of 15 activities for the signed-in user; null dates are still put into the body
         * as-is.
         */
        suspend fun getActivities(
            context: Context,
            page: Int = 0,
            sortByDesc: Boolean = false,
            fromDate: Date?,
            toDate: Date?
        ): List<ActivityEvent> {
            // Sent as "clientId" and also used as the ETag and cache key owner.
            val id =
                AccountManager.shared(context).currentUser!!.id
            val sort = if (sortByDesc) "desc" else "asc"
            // Get 15 activity results per page
            // {page}&&size=15&&sort={asc|desc}
            val builder: ServiceBuilder =
                with(
                    context = context,
                    path = "users/user-activity/search?page=$page&&size=$LIMIT_EVENTS&&sort=$sort"
                )
                    .params {
                        put("clientId", id)
                        put("fromDate", fromDate)
                        put("toDate", toDate)
                    }
            // Read before the switch to POST so the cache key keeps the page and sort query.
            val path = builder.fullPath
            try {
                // make sure to pass page (Encompassed within 'path')
                val serviceBuilder =
                    builder
                        .method(method = HttpMethod.POST)
                        .applyRequiredActions(context)
                        .enableETag(context, builder, id, path)
                // The ETag step runs before cache, with the original builder passed to enableETag.
                val serviceR: ListResult<ActivityEvent> = serviceBuilder
                    .cache(context, id, path)
                    .getResponseAsync(parser = ActivityEvent.LIST_PARSER)
                return serviceR.items
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }



    //<editor-fold desc="MODEL">
    /////////////////////////////////////
    //////////////// VISIT //////////////
    /////////////////////////////////////
    // Fetches, creates, updates and deletes visit activities and reads the reasons list.
    // Every failure is first reported to the visits service check, then rethrown.

        suspend fun getActivity(context: Context, activityId: String):ActivityEvent{
            // GET of one activity, cached per user; a missing current user is caught and rethrown
            // like a network failure.
            try {
                val user: User = AccountManager.shared(context).currentUser!!
                val serviceBuilder: ServiceBuilder =
                    with(context, "users/user-activity/" + activityId)
                return serviceBuilder.method(HttpMethod.GET).applyRequiredActions(context).cache(context, user.id, serviceBuilder.fullPath).getResponseAsync(ActivityEvent.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun createNewActivity(context: Context, parameter: NewActivityParameter):CreatedActivity {
            // POST of a new activity with the full parameter object as body.
            return try {
                with(context, "users/user-activity").method(HttpMethod.POST).setParameter(parameter).applyRequiredActions(context).getResponseAsync(
                    CreatedActivity.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun updateActivity(context: Context, parameter: NewActivityParameter, activityId: String):CreatedActivity{
            // Updates with POST to the activity's own path and is only tracked, not reauthorized.
            return try {
                with(context, "users/user-activity/" + activityId).method(HttpMethod.POST).setParameter(parameter).track(context).getResponseAsync(
                    CreatedActivity.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun deleteActivity(context: Context, activityId: String){
            // DELETE that is tracked but not reauthorized; the response is discarded.
            try {
                with(context, "users/user-activity/" + activityId).method(HttpMethod.DELETE).track(context).getResponseAsync()
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun getActivitiesOfProvider(context: Context, sortByDesc: Boolean = false, providerId: String):List<ActivityEvent>{
            // The sort query holds only a direction ("asc" or "desc"), with no field name.
            val path: String = "providers/provider-activity/search?sort=" + (if (sortByDesc) "desc" else "asc")
            val builder = with(context, path)
                .params { put("providerId", providerId) }
            // Not cached; parsed with the activity-list parser and reduced to its items.
            return try {
                builder
                    .method(HttpMethod.POST)
                    .applyRequiredActions(context)
                    .getResponseAsync(ActivityEvent.LIST_IN_ACTIVITY_PARSER).items
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        /**
         * Returns a prepared builder without sending it, so the try only covers building; the
         * request happens later in getUnableToSignReasons.
         */
        suspend fun createReasonsNetworkBuilder(context: Context): NetworkBuilder {
            return try {
                // GET of the unable-to-sign reasons, cached under "global".
                with(context, "visits/lists/unable-to-sign-reason").applyRequiredActions(context).cache(context, "global")
            } catch (e: java.lang.Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }


    //</editor-fold>


    // Builds network requests for signers, unable-to-sign reasons and visit status.

            suspend fun createSignersUserNetworkBuilder(context: Context, userId: String): NetworkBuilder {
                // Builds the same request, with the same URL and cache arguments, as
                // createSignersForUser below.
                return try {
                    with(
                        context,
                        "payer/ALL/signer/search-by-user/$userId?page=$DEFAULT_PAGE&size=$MAX_ALT&sort=displayText,asc"
                    )
                        .applyRequiredActions(context)
                        .cache(context, "global")
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            /**
             * Obtiene la lista de reasons
             * */
            suspend fun getUnableToSignReasons(
                context: Context,
                reasonNetworkBuilder: NetworkBuilder? = null
            ): List<Reason> {
                // A caller may pass a builder prepared earlier; otherwise one is built here before
                // the list is fetched.
                val builder = reasonNetworkBuilder ?: createReasonsNetworkBuilder(context)
                return try {
                    builder.getListResponseAsync(Reason.PARSER)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            /**
             * Prepared, not sent: the user's signer list of size 998, cached under "global".
             */
            suspend fun createSignersForUser(context: Context, userId: String): NetworkBuilder {
                return try {
                    with(
                        context,
                        "payer/ALL/signer/search-by-user/$userId?page=$DEFAULT_PAGE&size=$MAX_ALT&sort=displayText,asc"
                    )
                        .applyRequiredActions(context)
                        .cache(context, "global")
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            /**
             * Prepared, not sent: the generic visit signer list, cached under "global".
             */
            suspend fun createSignersForRecipientNetworkBuilder(context: Context): NetworkBuilder {
                return try {
                    with(context, "visits/lists/signer")
                        .applyRequiredActions(context)
                        .cache(context, "global")
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            /**
             * Pairs the generic signer list with Signer.PARSER, whereas signers uses the
             * user-scoped list with PARSER_SIGNERS.
             */
            suspend fun signersBKP(
                context: Context,
                signersNetworkBuilder: NetworkBuilder? = null
            ): List<Signer> {
                val builder = signersNetworkBuilder ?: createSignersForRecipientNetworkBuilder(context)
                return try {
                    builder.getListResponseAsync(Signer.PARSER)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            suspend fun signers(
                context: Context,
                userId: String,
                signersNetworkBuilder: NetworkBuilder? = null
            ): List<Signer> {
                // Falls back to the user-scoped builder when none is given.
                val builder = signersNetworkBuilder ?: createSignersForUser(context, userId)
                return try {
                    builder.getListResponseAsync(Signer.PARSER_SIGNERS)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            suspend fun visitStatus(context: Context): List<VisitStatus> {
                // Sent immediately, unlike the builder factories, and cached under "global".
                return try {
                    with(context, "visits/lists/visit-status")
                        .applyRequiredActions(context)
                        .cache(context, "global")
                        .getListResponseAsync(VisitStatus.PARSER)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

        /**
         * The visit id is both the upload file name and a query parameter.
         */
        suspend fun uploadCaregiverSignature(
            context: Context, bytes: ByteArray, visitId: String, credentials: Credentials,
        ): UploadedFile{
            val path = "${Cloud2.path}visits/caregiver-signature?visitId=${visitId}"

            val client = HttpUploadClient(bytes, visitId, path).authorize(credentials)
            // The upload runs outside the try, so its failures skip the health probe; only a
            // failure to parse the response triggers it.
            val jString = client.startWithReauthorize(context)

            try {
                return createObject(UploadedFile.PARSER, jString)
            } catch (e: Exception){
                checkIfVisitsServiceIsDownWithException(context,e)
                throw e
            }
        }

        /**
         * All lists are read by the index of recipientsId, so each must have at least as many
         * entries, or the loop throws IndexOutOfBoundsException.
         */
        suspend fun uploadMultipleParticipantSignatures (
            context: Context, imageListBytes: List<ByteArray?>, visitId: String, credentials: Credentials,
            recipientsId: List<String>, signersList: List<String>, unableToSignReasons: List<String>,
            timeStamps: List<String>
        ) {
            // Send all java.util.logging output to the console
            val handler = ConsoleHandler()
            handler.level = Level.ALL
            // getLogger("") returns the root logger, so the level change affects all
            // java.util.logging output in the process.
            val logger = LogManager.getLogManager().getLogger("")
            logger.addHandler(handler)
            logger.level = Level.ALL

            val path = "${Cloud2.path}visits/participants-signatures?visitId=${visitId}"

            // A multipart request: connection, credentials and token are set up first, then parts
            // are added in order and sent once by startWithReauthorize.
            val client = HttpMultiFileUploadClient()
            client.setupConnection(path)
            client.authorize(credentials)
            client.addToken()
            // With an empty recipientsId the range 0..-1 is empty, and the request goes out with
            // no per-person parts.
            for (person in 0..recipientsId.size - 1) {
                // A person with no image still gets a "signatures" part, with an empty file name
                // instead of "<visitId>_<recipientId>.png".
                val imageBytesName = if (imageListBytes[person] != null ) "${visitId}_${recipientsId[person]}.png" else ""
                client.addFilePart("signatures", imageListBytes[person], imageBytesName)
                client.addFormField("recipientIds", recipientsId[person])
                client.addFormField("signers", signersList[person])
                // An empty timestamp is sent as a single space; in either branch each person adds
                // exactly one signatureCaptureDatetimes field.
                if (timeStamps[person] == "") {
                    client.addFormField("signatureCaptureDatetimes", " ")
                } else {
                    client.addFormField("signatureCaptureDatetimes", timeStamps[person])
                }
                // Same treatment for the reason, so each person adds exactly one
                // unableToSignReasons field.
                if (unableToSignReasons[person] == "") {
                    client.addFormField("unableToSignReasons", " ")
                } else {
                    client.addFormField("unableToSignReasons", unableToSignReasons[person])
                }

            }

            // The response is only logged, not parsed or returned, and upload failures propagate
            // without a health probe.
            val jUploadedResponse = client.startWithReauthorize(context)
            Log.d("RESPONSE SIGNATURES",jUploadedResponse.toString())
        }
  //
  // region visits
  //
    suspend fun getPhysicians(
      context: Context,
      providerId: String,
      recipientId: String,
      page: Int,
      keyword: String?
    ): List<Physician> {
      // The inner return exits the function directly; a null keyword is put into the body
      // unchanged.
      return try {
        return Cloud2
          .with(context, "recipients/refPhysicians/link/searchLinks?page=$page&size=$LIMIT")
          .method(HttpMethod.POST)
          .params {
            put("providerId", providerId)
            put("recipientId", recipientId)
            put("keyword", keyword)
          }.applyRequiredActions(context)
          .getResponseAsync(Physician.LIST_PARSER)
          .items
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun getNotes(context: Context, recipientId: String, page: Int): List<Note> {
      // Newest notes first, 20 per page, filtered by recipient in the body.
      return try {
        return Cloud2
          .with(context, "visits/notes/search?page=$page&size=$LIMIT&sort=createdTimestamp,desc")
          .method(HttpMethod.POST)
          .params {
            put("recipientId", recipientId)
          }.applyRequiredActions(context)
          .getResponseAsync(Note.LIST_PARSER)
          .items
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun createNote(
      context: Context,
      recipientId: String,
      content: String,
      type: String,
      visitId: String?,
      providerId: String?,
      savedCarePlan: SavedCarePlan? = null
    ): Note {
      // visitId and providerId may be null and are then put into the body as null values.
      return try {
        Cloud2
          .with(context, "visits/notes")
          .method(HttpMethod.POST)
          .params {
            put("visitId", visitId)
            put("recipientId", recipientId)
            put("providerId", providerId)
            put("content", content)
            put("type", type)
          }.applyRequiredActions(context)
          .getResponseAsync(Note.PARSER)
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun createNoteWithOfflineSupport(context: Context, pendingNote: PendingNote): Note {
      return try {
        // Same offline gate as updateVisit: in user-chosen offline mode nothing is sent and a 500
        // is thrown into the catch.
        if (Settings.shared(context).isOfflineByUser)
          throw HttpStatusException("Internal Server Error", 500)

        // The whole pending note object becomes the request body.
        Cloud2
          .with(context, "visits/notes")
          .method(HttpMethod.POST)
          .setParameter(pendingNote).applyRequiredActions(context)
          .getResponseAsync(Note.PARSER)
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun updateNote(
      context: Context,
      noteId: String,
      recipientId: String,
      content: String,
      type: String
    ): Note {
      // PATCH of an existing note; recipientId, content and type are all resent.
      return try {
        Cloud2
          .with(context, "visits/notes/$noteId")
          .method(HttpMethod.PATCH)
          .params {
            put("recipientId", recipientId)
            put("content", content)
            put("type", type)
          }.applyRequiredActions(context)
          .getResponseAsync(Note.PARSER)
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun deleteNote(context: Context, noteId: String): String {
      // Returns the raw response string of the DELETE.
      return try {
        Cloud2
          .with(context, "visits/notes/$noteId")
          .method(HttpMethod.DELETE).applyRequiredActions(context)
          .getResponseAsync()
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    // Visits service: address suggestions, place details and health checks.

        suspend fun searchForSuggestions(
            context: Context,
            input: String,
            latitude: Double,
            longitude: Double,
            sessionToken: String
        ) = try {
            // The session token goes unencoded into the query, with input and coordinates in the
            // body; the function's return type is inferred from this try expression.
            val networkBuilder =
                with(context,"recipients/places/autocomplete?sessionToken=$sessionToken")
                    .method(HttpMethod.POST)
                    .params { val params = this
                        params.put("input", input)
                        params.put("latitude", latitude)
                        params.put("longitude", longitude)
                    }
            networkBuilder.applyRequiredActions(context)
                .getResponseAsync(AddressLookUpResponse.PARSER)
        } catch (exception: Exception) {
            checkIfVisitsServiceIsDownWithException(context,exception)
            throw exception
        }


        suspend fun getPlaceDetails(
            context: Context,
            placeId: String,
            sessionToken: String
        ): com.renvator.evv.models.PlaceDetails {
            // The list is sent as the "fieldMask" parameter and names the place fields requested.
            val fieldMask = listOf(
                "id",
                "name",
                "addressComponents",
                "adrFormatAddress",
                "location",
                "shortFormattedAddress")
            return try {
                    val networkBuilder =
                        with(context, "recipients/places/details?sessionToken=$sessionToken")
                            .method(HttpMethod.POST)
                            .params { val params = this
                                params.put("placeId", placeId)
                                params.put("fieldMask", fieldMask)
                            }
                    networkBuilder.applyRequiredActions(context)
                        .getResponseAsync(PlaceDetails.PARSER)
                } catch (exception: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, exception)
                    throw exception
                }
        }

        /**
         * In the DOWN environment no request is sent and a 500 is thrown; otherwise the health
         * endpoint is fetched with reauthorization and tracking.
         */
        private suspend fun checkNetworkServiceHealth(context: Context): NetworkServiceHealth {
            if (Configuration.currentEnvironment == TellusEnvironment.DOWN) {
                throw HttpStatusException("Internal Server Error",500)
            } else {
                return with(context, "visits/health?uiType=Caregiver").applyRequiredActions(context)
                    .getResponseAsync(NetworkServiceHealth.PARSER)
            }
        }

        /**
         * The same probe without applyRequiredActions: the token from create is still sent, but
         * there is no reauthorize or tracking step.
         */
        private suspend fun checkNetworkServiceHealthException(context: Context): NetworkServiceHealth {
            if (Configuration.currentEnvironment == TellusEnvironment.DOWN) {
                throw HttpStatusException("Internal Server Error",500)
            } else {
                return with(context, "visits/health?uiType=Caregiver")
                    .getResponseAsync(NetworkServiceHealth.PARSER)
            }
        }

        /**
         * Only errors that ErrorResult classifies as server errors trigger the probe; its Boolean
         * result is not used here, and the caller rethrows the original exception either way.
         */
        private suspend fun checkIfVisitsServiceIsDownWithException(
            context: Context,
            exception: Exception
        ) {
            val errorResult = ErrorResult.makeCommonError(context,exception)
            if (errorResult.isServerError) {
                checkIfVisitsServiceDown(context)
            }
        }

        /**
         * True when the health endpoint reports any status other than UP. If the probe itself
         * fails, the answer is whether that failure counts as a server error, e.g. the thrown 500
         * in the DOWN environment goes through ErrorResult.
         */
        suspend fun checkIfVisitsServiceDown(context: Context): Boolean {
            return try {
                val response = checkNetworkServiceHealth(context)
                response.serviceStatus != NetworkServiceHealth.NetworkServiceStatus.UP
            } catch (exception: Exception) {
                val errorResult = ErrorResult.makeCommonError(context,exception)
                errorResult.isServerError
            }
        }

        /**
         * Same decision as checkIfVisitsServiceDown, using the probe that skips reauthorization
         * and tracking.
         */
        suspend fun checkIfVisitsServiceDownException(context: Context): Boolean {
            return try {
                val response = checkNetworkServiceHealthException(context)
                response.serviceStatus != NetworkServiceHealth.NetworkServiceStatus.UP
            } catch (exception: Exception) {
                val errorResult = ErrorResult.makeCommonError(context,exception)
                errorResult.isServerError
            }
        }

    }
}
