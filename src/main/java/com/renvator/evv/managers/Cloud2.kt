package com.renvator.evv.managers

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.HttpUploadClient
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.core.kotlin.net.datacontract.createObject
import com.renvator.evv.Configuration
import com.renvator.evv.models.AccessToken
import com.renvator.evv.models.Address
import com.renvator.evv.models.Document
import com.renvator.evv.models.FailureLoginStatus
import com.renvator.evv.models.Link
import com.renvator.evv.models.ListResult
import com.renvator.evv.models.Patient
import com.renvator.evv.models.PayerList
import com.renvator.evv.models.PayerRelation
import com.renvator.evv.models.RegistrationParameter
import com.renvator.evv.models.RequiredActions
import com.renvator.evv.models.Service
import com.renvator.evv.models.UploadedFile
import com.renvator.evv.models.UserDetails
import com.renvator.evv.models.parameters.NewAddressParameter

object Cloud2 {
    private const val LIMIT = 20
    private const val LIMIT_EVENTS = 15
    private const val LIMIT_FOR_WEEKLY = (24 * 7) + 32
    private const val DEFAULT_PAGE = 0
    private const val MAX = 999
    private const val MAX_ALT = MAX - 1

    /**
     * The host is read on every access, so a change of Configuration.currentEnvironment applies to
     * the next request built.
     */
    private val path: String
        get() = "${Configuration.currentEnvironment.host}/"

    private fun create(context: Context?, url: String, shouldIgnoreOffline: Boolean = false): ServiceBuilder {
        // When shouldIgnoreOffline is true the request is always built as online, even if the user
        // chose offline mode.
        return ServiceBuilder(url, if (shouldIgnoreOffline) false else OfflineManager.isOfflineByUser())
                .method(HttpMethod.GET)
                .parameterEncodeType(ServiceBuilder.ParameterEncodeType.JSON_PREFERRED).apply {
                    // With a null context no bearer token is attached, so every call that passes
                    // null reaches the server without authorization.
                    context ?.let { ctx -> this.authorize(AccountManager.shared(ctx).accessToken) }
                }
    }

    private fun with(context: Context?, api: String, shouldIgnoreOffline: Boolean = false) = create(context, path + api, shouldIgnoreOffline)

    private fun with(api: String) = with(null, api)

    /**
     * The link's href is used as-is and is not prefixed with the environment host.
     */
    private fun with(context: Context?, link: Link) = create(context, link.href)

    /**
     * Reauthorization comes before tracking, and both use the same context.
     */
    private fun ServiceBuilder.applyRequiredActions(context: Context?): NetworkBuilder {
        return this.reauthorize(context).track(context)
    }


    // Common
    suspend fun register(parameter: RegistrationParameter) {
        // No context is given, so registration is sent without a token, and tracking has no user
        // id.
        with("users/registration")
                .setParameter(parameter)
                .method(HttpMethod.POST)
                .track(null as String?)
                .getResponseAsync()
    }

    suspend fun resetPassword(contact: String) {
        with("users/reset-password")
                .method(HttpMethod.POST)
                .params { put("contact", contact) }
                .track(null as String?)
                .getRetryableResponseAsync()
    }

    suspend fun retrieveUsername(contact: String) {
        with("users/forgot-username")
                .method(HttpMethod.POST)
                .params { put("contact", contact) }
                .track(null as String?)
                .getRetryableResponseAsync()
    }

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

    suspend fun changePasswordForRequiredActions(context: Context?, username: String, oldPassword: String, password: String) {
        // The username is sent explicitly because this public endpoint does not take the user from
        // a session.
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
     * The authorization code goes under "code" with grant type authorization_code, while a refresh
     * sends it under "refresh_token".
     */
    suspend fun authorizeToken(authorizationCode: String) = getToken("code", authorizationCode, "authorization_code")

    private suspend fun getToken(name: String, value: String, grantType: String): AccessToken {
        val keyCloak = Configuration.keyCloak
        // The context is null here, so the current access token is never sent along with a refresh
        // or code exchange.
        return create(null, keyCloak.accessTokenUri)
                .params {
                    put("grant_type", grantType)
                    put("client_id", keyCloak.clientId)
                    put(name, value)
                }
                .method(HttpMethod.POST)
                .parameterEncodeType(ServiceBuilder.ParameterEncodeType.URL_ENCODED)
                .track(null as String?)
                .getRetryableResponseAsync(AccessToken.PARSER)
    }

    /**
     * The username is percent-encoded so characters such as & or + cannot alter the query string.
     */
    suspend fun failureLoginStatus(username: String) = create(null, path + "public/users/failure-login-status?username=" + Uri.encode(username))
            .getResponseAsync(FailureLoginStatus.PARSER)

    suspend fun accountRequiredActions(username: String) = create(null, path + "public/users/required-actions?username=" + Uri.encode(username))
            .getResponseAsync()
            .let { GsonBuilder().create().fromJson<ArrayList<String?>>(it, object : TypeToken<ArrayList<String?>>() {}.type)!! }
            .let { RequiredActions(it) }


    // User
    suspend fun userInfo(credentials: Credentials) = with("users/details")
            .authorize(credentials)
            .track(null as String?)
            .getRetryableResponseAsync(UserDetails.PARSER)

    suspend fun sendRegistrationId(context: Context, registrationId: String) {
        // ANDROID_ID forms part of the path, so the registration is keyed per user and per device.
        val android_id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // This throws if no user is signed in; the user id is needed for the path and for
        // tracking.
        val account = AccountManager.shared(context).currentUser!!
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
        val account = AccountManager.shared(context).currentUser!!
        with(context, "recipients/search?projection=recipientFullNameProjection&sort=firstName,lastName&size=20&page=$page&uiType=$uiType")
                .params { put("keyword", keyword) }
                .run {
                    // The cache key is the path taken before the request becomes a JSON POST
                    val fullPath = this.fullPath
                    // Required actions are applied after the switch to a JSON POST, so
                    // reauthorization and tracking act on the request that is actually sent.
                    cache(parameterEncodeType(ServiceBuilder.ParameterEncodeType.JSON).method(HttpMethod.POST).applyRequiredActions(context), context, account.id, fullPath)
                }
                .getResponseAsync(Patient.LIST_PARSER)
                .let(ListResult<Patient>::items)
                .let { items -> return items }
    }


    // Addresses
    suspend fun createAddressWith(context: Context?, recipientId: String, providerId: String, newAddressParameter: NewAddressParameter): Address {
        with(context, "recipients/addresses?recipientId=$recipientId&projection=addressProjection&uiType=Provider&providerId=$providerId")
                .method(HttpMethod.POST)
                .setParameter(newAddressParameter)
                .applyRequiredActions(context)
                .getResponseAsync(Address.PARSER)
                .let { return it }
    }

    suspend fun getAddressesByPatientId(context: Context?, id: String, providerId: String): List<Address> {
        return with(context, "recipients/addresses/recipient/" + id + "/provider/" + providerId + "?sort=city,asc")
                .applyRequiredActions(context)
                .getResponseAsync(Address.LIST_PARSER)
                .let(ListResult<Address>::items)
                .let { return it }
    }


    // Tasks
    suspend fun getServicesWithTasksIncluded(context: Context?, providerId: String, payerId: String): List<Service> {
        return with(context, "providers/" + providerId + "/payer/" + payerId)
                .applyRequiredActions(context)
                .getListResponseAsync(Service.PARSER)
                .let { return it }
    }


    // Payer
    suspend fun getAllProcedureCodesByUser(context: Context?, userId: String): List<PayerRelation> {
        return with(context, "payer/procedure-code/ALL/" + userId)
                .method(HttpMethod.GET)
                .applyRequiredActions(context)
                .getResponseAsync(PayerList.PARSER)
                .let(PayerList::payers)
                .let { return it }
    }


    // Files
    suspend fun uploadAvatar(context: Context, data: ByteArray): UploadedFile {
        // The upload client is built without create, so the user's offline setting is not applied
        // here.
        return HttpUploadClient(data, "avatar.jpeg", path + "users/avatar")
                .authorize(AccountManager.shared(context).accessToken)
                .startWithReauthorize(context)
                .let { createObject<UploadedFile>(UploadedFile.PARSER, it) }
    }

    suspend fun getUserAvatar(context: Context?, userId: String): UploadedFile {
        with(context, "users/" + userId + "/avatar")
                .applyRequiredActions(context)
                .getResponseAsync(UploadedFile.PARSER)
                .let { return it }
    }

    suspend fun getDocuments(context: Context?, patientId: String): List<Document> {
        // The patientId goes through params, not the URL, while the method is still GET from
        // create.
        with(context, "recipients/document/search")
                .params { put("patientId", patientId) }
                .applyRequiredActions(context)
                .getResponseAsync(Document.LIST_PARSER)
                .let(ListResult<Document>::items)
                .let { return it }
    }

}
