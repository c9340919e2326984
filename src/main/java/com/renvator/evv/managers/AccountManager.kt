/*
 * Keeps the signed-in user and OAuth credentials as one AuthorizedAccount and answers questions
 * about that user's providers. Reads go through ensureAccounts, which returns the in-memory
 * account or else loads stored JSON (an encrypted file on API 23 and up, LollipopCacher below) and
 * parses it with Gson. setAccount and updateCredentials write back through persists. logout clears
 * the account, notifies Cloud2 when a device id exists, resets offline settings and persists the
 * empty state. Callers share one instance through shared.
 */
package com.renvator.evv.managers

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.OAuthCredentials
import com.renvator.evv.models.Provider
import com.renvator.evv.models.User
import com.renvator.evv.utils.LollipopCacher
import com.renvator.evv.utils.Utils
import java.util.Locale

class AccountManager private constructor(val context: Context) {

    /**
     * Null means either nothing is loaded yet or the user logged out; ensureAccounts does not fill
     * it, so until setAccount or hasLoggedIn runs each getter reads and parses storage again.
     */
    private var _current: AuthorizedAccount? = null

    val currentUser: User?
        get() {
            return ensureAccounts()?.user
        }

    val accessToken: OAuthCredentials?
        get() {
            return ensureAccounts()?.accessToken
        }

    fun setAccount(account: User, accessToken: OAuthCredentials) {
        _current = AuthorizedAccount(account, accessToken)
        // A storage failure is reported to analytics and swallowed, so the in-memory account stays
        // set for this process even when nothing was written.
        try {
            persists()
        } catch (e: Exception) {
            GATracker.default.send(Events.Encryption.persistEncryptedFailed(e))
        }
    }

    // True only when none of the user's providers has care record integration enabled.
    fun hasCareRecordSupportForCall(): Boolean {
        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        // With no stored account or a null provider list the result is false, while an empty list
        // gives true because no provider matches.
        return providers?.none { it.careRecord.enableIntegration } ?: false
    }

    val russianSupport: Boolean
        get() {
            val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
            return providers?.any { it.supportRussianLanguage } ?: false
        }

    fun itsEnterprise(): Boolean {
        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        return providers ?.any { it.enterpriseVersionEnabled } ?: false
    }

    fun recipientTerminology(): String? {
        // Only English and Spanish have terminology fields on Provider, so any other locale
        // returns null before the account is read.
        val supportedLanguages = listOf("en", "es")

        val currentLanguage = Utils.currentLocale.language
        if (!(supportedLanguages.contains(currentLanguage))) {
            return null
        }

        val providers = ensureAccounts()?.user?.let { it -> it.providers }

        // Terminology is only taken from a single provider; for example, two providers give null
        // even if both define a value.
        if(providers == null || providers.size != 1){
            return null
        }

        return when (currentLanguage) {
            "en" -> providers.first().recipientTerminologyEn
            "es" -> providers.first().recipientTerminologyEs
            else -> null
        }
    }

    fun itsEnterprise(providersId: List<String>?): Boolean {

        if (providersId == null || providersId.isEmpty()) {
            return false
        }

        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }

        // Comparing to true turns a missing account or null provider list into false.
        return providers?.any { it.enterpriseVersionEnabled && providersId.contains(it.id) } == true
    }

    fun itsEnterprise(providerId: String): Boolean {
       val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        return providers?.any { it.enterpriseVersionEnabled && it.id == providerId } ?: false
    }

    fun requireAllTasksMarked(providerId: String): Boolean {
        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        // The first provider with the matching id decides; later duplicates are ignored.
        val provider = providers?.firstOrNull { it.id == providerId }
        return provider?.requireAllTasksMarked ?: false
    }

    fun allowActivities(providerId: String): Boolean {
        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }

        return providers?.any { it.enterpriseVersionEnabled
                && it.allowNonPatientActivities
                && it.allowEntryNonPatientActivities
                && it.id == providerId } ?: false
    }

    /**
     * A map of provider 'id' to provider 'name' for those Providers under the context of this
     * user account.
     */
    fun providerNames(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        // If two providers share an id, the later one's name overwrites the earlier.
        providers?.forEach { map[it.id] = it.name }

        return map
    }


    fun enterpriseProviders(): List<String> {

        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        return  providers?.filter { it.enterpriseVersionEnabled }?.map { it.id } ?: listOf()
    }

    fun allowActivityProviders(): List<Provider> {

        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        // The non-null assertion throws NullPointerException when no account is stored or the user
        // has no provider list.
        return  providers!!.filter {
            it.enterpriseVersionEnabled
                    && it.allowNonPatientActivities
                    && it.allowEntryNonPatientActivities
                    && it.roles.any { role -> role.id == "CAREGIVER" }
        }
    }

    fun activitiesAreEnabled(): List<Provider> {

        val providers: List<Provider>? = ensureAccounts()?.user?.let { it.providers }
        // Unlike allowActivityProviders, this does not require allowEntryNonPatientActivities.
        return  providers!!.filter {
            it.enterpriseVersionEnabled
                    && it.allowNonPatientActivities
                    && it.roles.any { role -> role.id == "CAREGIVER" }
        }
    }

    private fun persists() {
        // After logout _current is null, so the stored text is the JSON literal null, which
        // ensureAccounts parses back to null.
        val authorizedAccountString = Gson().toJson(_current)

        // The API-level choice must match the one in ensureAccounts, or reads would look in a
        // different store than writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SecurityCryptoManager(context, KEY_CURRENT_USER)
                    .storeEncryptedFile(KEY_CURRENT_USER, authorizedAccountString)
        } else {
            LollipopCacher(context, KEY_CURRENT_USER).persist(authorizedAccountString, KEY_CURRENT_USER)
        }
    }

    private fun ensureAccounts(): AuthorizedAccount? {
        _current?.let {
            return it
        }

        val authorizedAccountString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            SecurityCryptoManager(context, KEY_CURRENT_USER).retrieveEncryptedFile(KEY_CURRENT_USER)
        else
            LollipopCacher(context, KEY_CURRENT_USER).load(KEY_CURRENT_USER)

        if (!authorizedAccountString.isNullOrEmpty()) {
            try {
                // A parse failure is only logged and the method falls through to null, so corrupt
                // data looks like being logged out.
                return Gson().fromJson(authorizedAccountString, AuthorizedAccount::class.java)
            } catch (e: Exception) {
                Log.d(javaClass.toString(), e.message ?: e.stackTrace.toString())
            }
        }
        return null
    }

    fun hasLoggedIn(): Boolean {
        // Caches the loaded account so later reads skip storage.
        _current = ensureAccounts()
        return _current != null
    }

    /**
     * The account is stored under the JSON key account, so renaming that key would make existing
     * stored data unreadable.
     */
    class AuthorizedAccount(@SerializedName("account") val user: User, val accessToken: OAuthCredentials)

    fun updateCredentials(credentials: OAuthCredentials) {
        /**
         * Does nothing when no account is stored; otherwise it keeps the user and persists the new
         * credentials.
         */
        ensureAccounts()?.let { setAccount(it.user, credentials) }
    }

    fun logout() {
        // Throws if called while no user is stored.
        val user = shared(context).currentUser!!
        val userId = user.id
        val deviceId = Settings.shared(context).deviceId
        // An empty token is sent when no credentials are present.
        val token = shared(context).accessToken?.token ?: ""

        if (deviceId != null) {
            // The server is only told about the logout when a device id is known.
            begin { Cloud2.logout(context, userId, deviceId, token) }.end()
        }

        // Cleared before persists so the logged-out state is what gets stored.
        _current = null

        val settings = Settings.shared(context)
        settings.isOfflineByUser = false
        OfflineManager.setToDefault()

        persists()
    }

    
    
    /**
     * Provider skins are compared in lowercase against this list.
     */
    private val authorizationProvidersSupported = arrayOf("ndhh")

    fun isVisitScheduledWithAuthorization(providerId: String): Boolean {
        if (currentUser?.providers == null) {
            return false
        }
        
        // Each currentUser access may reload and reparse storage if _current is still null.
        for (provider in currentUser!!.providers!!) {
            if (provider.id == providerId && authorizationProvidersSupported.contains(provider.skin?.lowercase(
                    Locale.getDefault()))) {
                return true
            }
        }
        
        return false
    }

    companion object {
        private const val KEY_CURRENT_USER = "current_user"
        private var instance: AccountManager? = null

        fun shared(context: Context): AccountManager {
            if (instance == null) {
                // The application context is kept so the singleton does not hold on to the
                // caller's context.
                instance = AccountManager(context.applicationContext)
            }
            return instance!!
        }
    }
}
