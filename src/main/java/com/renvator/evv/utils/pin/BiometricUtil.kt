/*
 * Keeps OAuth credentials encrypted with an AES key held in the Android Keystore that can only be
 * used after biometric authentication. To save credentials, createCryptoObjectForEncryption gives
 * a cipher for the prompt. After success, encryptData serialises the credentials with Gson,
 * encrypts them and stores the ciphertext with its IV as JSON in shared preferences under
 * KEY_NAME. To read them, createCryptoObjectForDecryption initialises a cipher with that stored
 * IV, and after the prompt decryptData decrypts the stored ciphertext. The key is generated on
 * first use, and deleteKey removes it so the next cipher request makes a fresh one.
 */
package com.renvator.evv.utils.pin

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.google.gson.Gson
import com.renvator.evv.R
import com.renvator.evv.models.OAuthCredentials
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object BiometricUtil {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_NAME = "FingerprintKey"

    /**
     * getCipher and the key spec both use these settings, so cipher init matches what the Keystore
     * key permits.
     */
    private const val ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC
    private const val ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7
    private const val ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES
    private const val KEY_SIZE = 256

    /**
     * @return true if the device supports biometric authentication
     */
    fun hasBiometricService(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Expects the cipher from an authenticated encryption CryptoObject, because an unauthenticated
     * one fails in doFinal, which returns false. Each successful call overwrites the previously
     * stored value.
     */
    fun encryptData(accessToken: OAuthCredentials, cipherForEncryption: Cipher, context: Context): Boolean {
        try {
            val gson = Gson()
            val plaintext = gson.toJson(accessToken)
            val ciphertext = cipherForEncryption.doFinal(plaintext.toByteArray(charset("UTF-8")))
            // The IV is read from the cipher because encrypt-mode init supplies none and the
            // provider generates it.
            val initializationVector = cipherForEncryption.iv
            val cipherTextWrapper = CipherTextWrapper(ciphertext, initializationVector)
            // Gson writes both byte arrays as JSON number arrays, so they round-trip through
            // getCipherTextWrapper.
            val json = gson.toJson(cipherTextWrapper)
            val sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE
            )
            // apply writes asynchronously, so true is returned before the data reaches disk.
            sharedPref.edit().putString(KEY_NAME, json).apply()
            return true
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Any failure, such as no stored value, an unauthenticated cipher or a padding error, yields
     * null.
     */
    fun decryptData(cipherForDecryption: Cipher, context: Context): OAuthCredentials? {
        return try {
            val wrapper = getCipherTextWrapper(context)
            // Decryption only succeeds if the cipher was initialised with the IV stored alongside
            // this ciphertext, as createCryptoObjectForDecryption does.
            val decryptedBytes = cipherForDecryption.doFinal(wrapper.cipherText)
            val decryptedMessage = String(decryptedBytes, charset("UTF-8"))
            Gson().fromJson(decryptedMessage, OAuthCredentials::class.java)
        } catch (ex: Exception) {
            null
        }
    }

    private fun getCipherTextWrapper(context: Context): CipherTextWrapper {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE)
        // A missing preference gives null here.
        val json = sharedPref.getString(KEY_NAME, null)
        return Gson().fromJson(json, CipherTextWrapper::class.java)
    }

    /**
     * Checks only that a stored value exists, not that it decrypts.
     */
    private fun fingerprintEncryptedTokenIsNotNull(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE)
        val json = sharedPref.getString(KEY_NAME, null)
        return json != null
    }

    /**
     * As a data class with array properties, equals and hashCode compare array references, not
     * contents.
     */
    data class CipherTextWrapper(val cipherText: ByteArray, val initializationVector: ByteArray)

    /**
     * Creates the key if it is absent. Any Keystore or init exception, including one from an
     * invalidated key, gives null.
     */
    fun createCryptoObjectForEncryption(): BiometricPrompt.CryptoObject? {
        return try {
            val cipher = getCipherForEncryption(KEY_NAME)
            BiometricPrompt.CryptoObject(cipher)
        } catch (ex: Exception) { null }
    }

    /** Deletes the key, e.g. one that a new enrollment invalidated; the next prompt makes a new one. */
    fun deleteKey() {
        // Any exception from loading the keystore or deleting the entry is ignored.
        try {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.deleteEntry(KEY_NAME)
        } catch (ex: Exception) { }
    }

    fun createCryptoObjectForDecryption(context: Context): BiometricPrompt.CryptoObject? {
        // Without stored ciphertext there is no IV, so no decryption cipher can be made and null
        // is returned.
        if (fingerprintEncryptedTokenIsNotNull(context)){
            return try {
                val cipher = getCipherForDecryption(KEY_NAME, getCipherTextWrapper(context).initializationVector)
                BiometricPrompt.CryptoObject(cipher)
            } catch (ex: Exception) { null }
        }
        return null
    }

    fun getCipherForEncryption(keyName: String): Cipher {
        val cipher = getCipher()
        val secretKey = getOrCreateSecretKey(keyName)
        // No IV is passed; by default Keystore AES keys require randomised encryption, so the
        // provider picks a fresh IV.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        return cipher
    }

    fun getCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher {
        val cipher = getCipher()
        val secretKey = getOrCreateSecretKey(keyName)
        // For AES/CBC the IV must be 16 bytes, the AES block size.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(initializationVector))
        return cipher
    }

    private fun getCipher(): Cipher {
        val transformation = "$ENCRYPTION_ALGORITHM/$ENCRYPTION_BLOCK_MODE/$ENCRYPTION_PADDING"
        return Cipher.getInstance(transformation)
    }

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        // If SecretKey was previously created for that keyName, then grab and return it.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null) // Keystore must be loaded before it can be accessed
        // Keystore entries have no password, hence null.
        keyStore.getKey(keyName, null)?.let { return it as SecretKey }

        // With user authentication required and no validity duration set, each use of the key must
        // be authorised through a BiometricPrompt CryptoObject.
        val keyGenParams = KeyGenParameterSpec.Builder(
            KEY_NAME,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(ENCRYPTION_BLOCK_MODE)
            .setEncryptionPaddings(ENCRYPTION_PADDING)
            .setKeySize(KEY_SIZE)
            .setUserAuthenticationRequired(true)
        // On API 24+, enrolling a new biometric permanently invalidates the key. Cipher init then
        // throws, and the createCryptoObject methods return null until the passcode is entered,
        // after which PinActivity deletes the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            keyGenParams.setInvalidatedByBiometricEnrollment(true)

        val keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE)
        keyGenerator.init(keyGenParams.build())
        // generateKey stores the new key in the Keystore, so a later getKey lookup under that
        // alias returns it.
        return keyGenerator.generateKey()
    }
}
