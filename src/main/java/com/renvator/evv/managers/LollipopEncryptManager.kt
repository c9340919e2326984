/*
 * Supplies LegacyEncryptManager with its AES key on devices where that key cannot live in the
 * AndroidKeyStore itself. On first read of secretKey, loadKey makes sure an RSA pair exists under
 * KEY_ALIAS. It then either unwraps the stored AES key with the private key, or makes a new one
 * and stores it wrapped with the public key. The preference and the key pair belong together: a
 * stored value can only be unwrapped by the pair that wrapped it.
 */
package com.renvator.evv.managers

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import com.renvator.evv.R
import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * The AES key of LegacyEncryptManager before API 23, whose AndroidKeyStore holds no AES keys: a
 * random AES key kept in the app's preferences under ENCRYPTED_KEY, wrapped (RSA_MODE) by an RSA
 * key pair that lives in the AndroidKeyStore. provider names the security provider of the RSA
 * cipher.
 */
@Suppress("deprecation")
class LollipopEncryptManager(private val context: Context, private val provider: String = "AndroidOpenSSL") : LegacyEncryptManager() {

    /**
     * lazy runs loadKey once, on first read, and keeps the result for the object's life.
     */
    override val secretKey: Key by lazy { loadKey() }

    private fun loadKey(): Key {
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_ALIAS)
                .setSubject(X500Principal("CN=$KEY_ALIAS"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()
            // This call stores the pair in the keystore under the alias; the returned pair is
            // dropped because the entry is read back below.
            KeyPairGenerator.getInstance("RSA", androidKeyStore).apply { initialize(spec) }.generateKeyPair()
        }
        val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val cipher = Cipher.getInstance(RSA_MODE, provider)
        val wrapped = prefs.getString(ENCRYPTED_KEY, null)
        // A new 16-byte (128-bit) key is made only when none is stored, so later runs unwrap that
        // same key.
        val raw = if (wrapped == null) {
            ByteArray(16).also { SecureRandom().nextBytes(it) }.also {
                cipher.init(Cipher.ENCRYPT_MODE, entry.certificate.publicKey)
                prefs.edit().putString(ENCRYPTED_KEY, Base64.encodeToString(cipher.doFinal(it), Base64.DEFAULT)).apply()
            }
        } else {
            cipher.init(Cipher.DECRYPT_MODE, entry.privateKey)
            cipher.doFinal(Base64.decode(wrapped, Base64.DEFAULT))
        }
        return SecretKeySpec(raw, "AES")
    }

    private companion object {
        const val KEY_ALIAS = "LollipopEncryptManager"
    }
}
