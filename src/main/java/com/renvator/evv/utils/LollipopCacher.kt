/*
 * Caches strings as encrypted files in a named subfolder of the app cache directory. persist
 * encrypts with LegacyEncryptManager inside async and overwrites the file. load reads and decrypts
 * on the calling thread. Both resolve a key to a file through makeFile, so a value is found only
 * under the exact key it was stored with.
 */
package com.renvator.evv.utils

import android.content.Context
import com.renvator.core.kotlin.async
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.log
import com.renvator.core.kotlin.tryClose
import com.renvator.evv.managers.LegacyEncryptManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.io.copyTo

private const val tag = "Cacher"

class LollipopCacher(private val context: Context, name: String) {
    private val folder = File(context.cacheDir.path + "/" + name)

    fun persist(content: String?, fileName: String) {
        // Null or empty content is ignored, leaving any earlier file for this key untouched.
        if (content.isNullOrEmpty()) return
        async {
            val file = makeFile(fileName)
            val bytes = content.toByteArray()
            val encrypted = LegacyEncryptManager.shared(context).encrypt(bytes)
            // Append is false, so an existing cache file is replaced rather than extended.
            val os = FileOutputStream(file, false)
            val input = ByteArrayInputStream(encrypted)
            try {
                input.copyTo(os)
            } catch (err: Exception) {
                log(tag, err, "Error when caching $fileName")
            } finally {
                tryClose(os)
                tryClose(input)
            }
        }.end()
    }

    fun load(path: String): String? {
        try {
            val file = makeFile(path)
            // A key that was never persisted returns null instead of throwing.
            if (!file.exists()) return null
            val input = FileInputStream(file)
            val output = ByteArrayOutputStream()
            try {
                input.copyTo(output)
            } finally {
                tryClose(output)
                tryClose(input)
            }
            val encrypted = output.toByteArray()
            val decrypted = LegacyEncryptManager.shared(context).decrypt(encrypted)
            return String(decrypted)
        } catch (err: Exception) {
            log(tag, err, "Error when caching $path")
            return null
        }
    }

    // Cache files are named after the MD5 hash of the URL-encoded key
    private fun makeFile(fileName: String): File {
        // mkdir creates only this last folder level, relying on the cache directory already
        // existing.
        if (!folder.exists()) { folder.mkdir() }
        // Encoding before hashing gives any key a fixed-length hex file name, 32 characters for
        // MD5.
        val encoded = URLEncoder.encode(fileName, "UTF-8")
        val md5Name = md5(encoded)
        return File(folder.path + "/" + md5Name)
    }

    fun md5(input: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            val hexString = StringBuilder()
            for (digestByte in md.digest(input.toByteArray())) {
                // Each signed byte prints as two uppercase hex digits, e.g. 10 gives "0A" and -1
                // gives "FF".
                hexString.append(String.format("%02X", digestByte))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // If MD5 is unavailable, the encoded key itself becomes the file name.
        return input
    }
}
