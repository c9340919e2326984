/*
 * Encrypts and decrypts byte arrays with AES-GCM using a key that subclasses supply through
 * secretKey. encrypt lets the cipher pick the IV and emits one length byte, then the IV, then the
 * ciphertext with its tag; decrypt reads that same layout back. shared builds one
 * LollipopEncryptManager on first use and returns it on later calls.
 */
package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.log
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

// legacy
abstract class LegacyEncryptManager {
    companion object {
        private const val tag: String = "EncryptManager"

        const val androidKeyStore: String = "AndroidKeyStore"

        const val AES_MODE: String = "AES/GCM/NoPadding"

        const val RSA_MODE: String = "RSA/ECB/PKCS1Padding"

        private var instance: LegacyEncryptManager? = null

        fun shared(context: Context): LegacyEncryptManager {
            if (instance == null) {
                instance = create(context)
            }

            return instance!!
        }

        private fun create(context: Context): LegacyEncryptManager {
            return LollipopEncryptManager(context, "AndroidOpenSSL")
        }

        const val ENCRYPTED_KEY = "ImVeryTired"
    }

    @OptIn(ExperimentalStdlibApi::class)
    open fun encrypt(data: ByteArray): ByteArray {
        try {
            val cipher = Cipher.getInstance(AES_MODE)
            val key = secretKey
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            val ivLength = iv.size.toByte() // 1 byte
            val encrypted = cipher.doFinal(data)
            return byteArrayOf(ivLength) + iv + encrypted
        } catch (e: Exception) {
            log(tag, e, "encrypt")
            throw e
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    open fun decrypt(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        val cipher = Cipher.getInstance(AES_MODE)

        // ivLength is the offset where the ciphertext starts: a 12-byte IV stores 12 in byte 0,
        // giving 13, so the IV is bytes 1 to 12 and the ciphertext begins at index 13.
        val ivLength = (data[0].toInt() and 0xff) + 1
        val iv = data.copyOfRange(1, ivLength)
        val edata = data.copyOfRange(ivLength, data.size)
        val key = secretKey
        // doFinal checks the GCM tag and throws if the data or key do not match what was used to
        // encrypt.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(edata)
    }

    abstract val secretKey: Key
}
