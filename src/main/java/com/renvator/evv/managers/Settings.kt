/*
 * Keeps the app's persisted settings behind one shared instance. Plain flags, numbers and strings
 * go straight into a private SharedPreferences file, while chosen strings pass through an
 * encryption layer picked by API level. On API 23 and above those values go to
 * SecurityCryptoManager under a folder name. Below that they are encrypted with
 * LegacyEncryptManager, Base64-encoded and put in the same preferences file, where the folder is
 * ignored. User-specific values use the current AccountManager user's id as the folder, and
 * callers reach everything through shared().
 */
package com.renvator.evv.managers

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import com.renvator.evv.R
import com.renvator.evv.utils.LollipopCacher
import java.util.Locale

/**
 * The constructor is private, so the only instance comes from shared() in the companion.
 */
class Settings private constructor(context: Context) {
    /**
     * Holds the application context passed in by shared(), which the storage helpers are built
     * from on every call.
     */
    private val context: Context
    private val prefs: SharedPreferences
    /**
     * Getter and setter both depend on a logged-in user: with no current user the getter returns
     * null and the setter silently stores nothing.
     */
    var pendingSubmission: String?
        get() = decryptUserSpecificValue(KEY_PENDING_SUBMISSION)
        set(value) {
            encryptUserSpecificValue(KEY_PENDING_SUBMISSION, value)
        }
    /**
     * Always returns false; nothing is read from storage.
     */
    val isDisableGps: Boolean
        get() = false
    /**
     * Always returns false; nothing is read from storage.
     */
    val isTestAccount: Boolean
        get() = false

    init {
        this.context = context
        // The file name comes from a string resource, so every instance reads the same preferences
        // file.
        prefs = context.getSharedPreferences(
            context.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        )
    }

    var pendingNoteSubmission: String?
        get() = decryptUserSpecificValue(KEY_PENDING_NOTE_SUBMISSION)
        set(noteJson) {
            encryptUserSpecificValue(KEY_PENDING_NOTE_SUBMISSION, noteJson)
        }
    var allProcedureCodeOfUser: String?
        get() = decryptUserSpecificValue(KEY_ALL_PROCEDURE_CODE)
        set(data) {
            encryptUserSpecificValue(KEY_ALL_PROCEDURE_CODE, data)
        }

    fun getDismissedSupportModalForUser(name: String): String? {
        // The user name is appended to the key, so name "ana" reads key "dismissedModalForana" in
        // the current user's folder.
        return decryptUserSpecificValue(KEY_DISMISSED_SUPPORT_MODAL_FOR_ + name)
    }

    fun setDismissedSupportModalForUser(name: String) {
        // The stored value is the name itself; any non-null result from the getter means the modal
        // was dismissed for that name.
        encryptUserSpecificValue(KEY_DISMISSED_SUPPORT_MODAL_FOR_ + name, name)
    }
    var isOfflineByUser: Boolean
        get() = prefs.getBoolean(KEY_OFFLINE_BY_USER, false)
        set(flag) {
            prefs.edit().putBoolean(KEY_OFFLINE_BY_USER, flag).apply()
        }
    var shouldUpdateUIMenuUser: Boolean
        get() = prefs.getBoolean(KEY_SHOULD_UPDATE_UI_MENU, false)
        set(flag) {
            prefs.edit().putBoolean(KEY_SHOULD_UPDATE_UI_MENU, flag).apply()
        }
    var pinRecentlyCreated: Boolean
        get() = prefs.getBoolean(KEY_PIN_RECENTLY_CREATED, false)
        set(flag) {
            prefs.edit().putBoolean(KEY_PIN_RECENTLY_CREATED, flag).apply()
        }
    /**
     * Uses the fixed folder "generic_storage" rather than a user id, so it can be read before
     * anyone is logged in.
     */
    var lastLoggedUsername: String?
        get() = decryptValue(KEY_LAST_USER_LOGGEDIN, KEY_GENERIC_STORAGE)
        set(username) {
            encryptValue(KEY_LAST_USER_LOGGEDIN, username, KEY_GENERIC_STORAGE)
        }
    /**
     * The getter returns the stored result of getMD5, not the raw PIN, so a candidate PIN must go
     * through getMD5 before comparing.
     */
    var pin: String?
        get() = prefs.getString(KEY_CURRENT_PIN, null)
        set(pin) {
            // A null PIN yields null from getMD5, and putString with null removes the key.
            prefs.edit().putString(KEY_CURRENT_PIN, getMD5(pin)).apply()
        }
    var lastPin: Long
        get() = prefs.getLong(KEY_LAST_PIN, Long.MIN_VALUE)
        set(lastPin) {
            prefs.edit().putLong(KEY_LAST_PIN, lastPin).apply()
        }
    var pinAttempts: Int
        get() = prefs.getInt(KEY_PIN_ATTEMPTS, 0)
        set(pinAttempts) {
            prefs.edit().putInt(KEY_PIN_ATTEMPTS, pinAttempts).apply()
        }
    var newAttemptTime: Long
        get() = prefs.getLong(KEY_PIN_LOCK_DURATION_IN_SECONDS, 0)
        set(nextAttemptTime) {
            prefs.edit().putLong(KEY_PIN_LOCK_DURATION_IN_SECONDS, nextAttemptTime).apply()
        }
    var environment: Int
        get() = prefs.getInt(KEY_ENVIRONMENT, -1)
        set(environment) {
            prefs.edit().putInt(KEY_ENVIRONMENT, environment).apply()
        }

    var currentSkin: String?
        get() = prefs.getString(KEY_SKIN, null)
        set(skin) {
            prefs.edit().putString(KEY_SKIN, skin).apply()
        }
    var environmentOnline: Int
        get() = prefs.getInt(KEY_ENVIRONMENT_ONLINE, -1)
        set(environmentOnline) {
            prefs.edit().putInt(KEY_ENVIRONMENT_ONLINE, environmentOnline).apply()
        }
    var latestAskedVersion: String?
        get() = prefs.getString(KEY_LATEST_ASKED_VERSION, null)
        set(version) {
            prefs.edit().putString(KEY_LATEST_ASKED_VERSION, version).apply()
        }
    var hasPromptToCreatePin: Boolean
        get() = prefs.getBoolean(KEY_HAS_PROMPT_TO_CREATE_PIN, false)
        set(has) {
            prefs.edit().putBoolean(KEY_HAS_PROMPT_TO_CREATE_PIN, has).apply()
        }
    var pinScreenIsVisible: Boolean
        get() = prefs.getBoolean(KEY_PIN_SCREEN_IS_VISIBLE, false)
        set(visible) {
            prefs.edit().putBoolean(KEY_PIN_SCREEN_IS_VISIBLE, visible).apply()
        }
    var useBiometric: Boolean
        get() = prefs.getBoolean(KEY_USE_FINGERPRINT, true)
        set(enabled) {
            prefs.edit().putBoolean(KEY_USE_FINGERPRINT, enabled).apply()
        }
    var noteInstructionDismissed: Boolean
        get() = prefs.getBoolean(KEY_NOTE_INSTRUCTION_DISMISSED, false)
        set(dismissed) {
            prefs.edit().putBoolean(KEY_NOTE_INSTRUCTION_DISMISSED, dismissed).apply()
        }
    var isFirstTimeAskingLocationPermission: Boolean
        get() = prefs.getBoolean(KEY_IS_FIRST_TIME_ASKING_LOCATION_PERMISSION, true)
        set(firstTime) {
            prefs.edit().putBoolean(KEY_IS_FIRST_TIME_ASKING_LOCATION_PERMISSION, firstTime)
                .apply()
        }
    var lastLogoutId: String?
        get() = prefs.getString(KEY_LAST_LOGOUT_ID, null)
        set(id) {
            prefs.edit().putString(KEY_LAST_LOGOUT_ID, id).apply()
        }
    var locale: Locale?
        get() {
            val language = prefs.getString(KEY_LOCALE, null)
            // Only the language is stored, so a saved "fr" comes back as Locale("fr") with no
            // country or variant.
            return if (language != null) Locale(language) else null
        }
        set(locale) {
            // Writing null removes the key, after which the getter returns null.
            prefs.edit().putString(KEY_LOCALE, if (locale != null) locale.language else null)
                .apply()
        }
    var preferredLocale: Locale?
        get() {
            val language = prefs.getString(KEY_LOCALE_PREFERRED, null)
            return if (language != null) Locale(language) else null
        }
        set(locale) {
            prefs.edit()
                .putString(KEY_LOCALE_PREFERRED, if (locale != null) locale.language else null)
                .apply()
        }
    var sessionExpiredForBiometric: Boolean
        get() = prefs.getBoolean(KEY_SESSION_EXPIRED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SESSION_EXPIRED, value).apply()
        }
    /**
     * Null input returns null without touching any storage; otherwise the result comes from the
     * md5 method of a helper built with KEY_CURRENT_PIN as its name.
     */
    fun getMD5(value : String?) : String? {
        var md5Pin: String? = value
        if (value != null) {
            // SecurityCryptoManager serves API 23 and above; LollipopCacher covers older devices.
            md5Pin = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                val secureStorage = SecurityCryptoManager(context, KEY_CURRENT_PIN)
                secureStorage.md5(value)
            }else{
                //legacy support for pre api 23
                val secureStorage = LollipopCacher(context, KEY_CURRENT_PIN)
                secureStorage.md5(value)
            }
        }
        return md5Pin
    }
    private fun decryptUserSpecificValue(key:String):String? {
        // Reads the current user on every call, so values follow whichever account is active at
        // the time.
        val currentUser = AccountManager.Companion.shared(context).currentUser
        val userId = currentUser?.id
        return if(userId != null){
            decryptValue(key, userId)
        }else{
            null
        }
    }
    private fun decryptValue(key: String, folder: String): String? {
        // Stays null unless a branch below fills it.
        var data: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                val secureStorage = SecurityCryptoManager(context, folder)
                // Any exception from the helper is swallowed, so a read failure looks the same to
                // callers as a missing value.
                data = secureStorage.retrieveEncryptedFile(key)
            } catch (ignored: Exception) {
                // on failure the value stays null
            }
        }else{
            // The legacy branch reads by key alone, so the folder argument has no effect below API
            // 23.
            val stored = prefs.getString(key, null)
            // A missing or empty entry is returned as is, null or empty, without attempting
            // decryption.
            if(TextUtils.isEmpty(stored)){
                return stored
            }
            val secureStorage = LegacyEncryptManager.Companion.shared(context)
            try {
                // Base64.DEFAULT on decode accepts the line breaks that DEFAULT encoding inserts
                // when writing.
                val encrypteddata = Base64.decode(stored, Base64.DEFAULT)
                val decrypteddata: ByteArray = secureStorage.decrypt(encrypteddata)
                // Bytes are turned back into text with the platform default charset, matching
                // toByteArray in encryptValue.
                data = String(decrypteddata)
            }catch (ignored: Exception){
                // on failure the value stays null
            }
        }
        return data
    }
    private fun encryptUserSpecificValue(key: String, value: String?) {
        val currentUser = AccountManager.Companion.shared(context).currentUser
        val userId = currentUser?.id
        // Without a current user the write is dropped with no error.
        if(userId != null){
            encryptValue(key, value, userId)
        }
    }
    private fun encryptValue(key: String, value: String?, folder: String) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            val secureStorage = SecurityCryptoManager(context, folder)
            // Exceptions from the helper are not caught here, unlike in decryptValue, so they
            // reach the caller.
            secureStorage.storeEncryptedFile(key, value)
        }else{
            val editor = prefs.edit()
            // Null or empty values skip encryption: null removes the key and an empty string is
            // stored plainly, which decryptValue returns unchanged.
            if(value == null || value.length == 0){
                editor.putString(key, value).apply()
                return
            }
            val secureStorage = LegacyEncryptManager.Companion.shared(context)
            val datakeybytes = value.toByteArray()
            val encrypteddata = secureStorage.encrypt(datakeybytes)
            // The encrypted bytes are Base64-encoded so they can be kept as a preferences string.
            val datastring = Base64.encodeToString(encrypteddata, Base64.DEFAULT)
            editor.putString(key, datastring).apply()
        }
    }
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(deviceId) {
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        }
    var pendingEditProfile: Boolean
        get() = prefs.getBoolean(KEY_PENDING_EDIT_PROFILE, false)
        set(flag) {
            prefs.edit().putBoolean(KEY_PENDING_EDIT_PROFILE, flag).apply()
        }

    companion object {
        private const val KEY_PENDING_SUBMISSION = "pendingSubmission"
        private const val KEY_PENDING_NOTE_SUBMISSION = "pendingNoteSubmission"
        private const val KEY_PENDING_EDIT_PROFILE = "pendingEditProfile"
        private const val KEY_ALL_PROCEDURE_CODE = "allProcedureCode"
        private const val KEY_DISMISSED_SUPPORT_MODAL_FOR_ = "dismissedModalFor"
        private const val KEY_OFFLINE_BY_USER = "offlineByUser"
        private const val KEY_SHOULD_UPDATE_UI_MENU = "shouldUpdateUIMenu"
        private const val KEY_PIN_RECENTLY_CREATED = "recentlyCreated"
        private const val KEY_LAST_USER_LOGGEDIN = "last_username_loggedin"
        /**
         * Public, and also the folder name given to the helpers in getMD5.
         */
        const val KEY_CURRENT_PIN = "current_pin"
        private const val KEY_LAST_PIN = "last_pin"
        private const val KEY_PIN_ATTEMPTS = "pin_attempts"
        private const val KEY_PIN_LOCK_DURATION_IN_SECONDS = "pin_lock_duration"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_SKIN = "skin"
        private const val KEY_ENVIRONMENT_ONLINE = "environment_online"
        private const val KEY_LATEST_ASKED_VERSION = "latestAskedVersion"
        private const val KEY_HAS_PROMPT_TO_CREATE_PIN = "has_prompt_to_create_pin"
        private const val KEY_PIN_SCREEN_IS_VISIBLE = "pin_screen_is_visible"
        private const val KEY_USE_FINGERPRINT = "use_fingerprint"
        private const val KEY_NOTE_INSTRUCTION_DISMISSED = "note_instruction_dismissed"
        /**
         * The stored key name differs from the constant name; existing saved data depends on this
         * exact string.
         */
        private const val KEY_IS_FIRST_TIME_ASKING_LOCATION_PERMISSION =
            "is_app_opened_first_time"
        private const val KEY_LAST_LOGOUT_ID = "last_logout_id"
        private const val KEY_LOCALE = "locale"
        private const val KEY_LOCALE_PREFERRED = "locale_preferred"
        private const val KEY_SESSION_EXPIRED = "session_expired"
        private const val KEY_DEVICE_ID = "deviceID"
        private const val KEY_GENERIC_STORAGE = "generic_storage"
        /**
         * Created lazily by shared() and kept for the life of the process.
         */
        private var instance: Settings? = null
        fun shared(context: Context): Settings {
            if (instance == null) {
                // Only the application context is kept, so the singleton holds no activity; later
                // calls ignore their context argument.
                instance = Settings(context.applicationContext)
            }
            return instance!!
        }
    }
}
