/*
 * Stores and reads string content as encrypted files, writing each name twice: once in a folder
 * under the cache directory and once in the same folder under the files directory. Each file name
 * is the hex MD5 of the URL-encoded logical name, so any name maps to a fixed-length file name
 * that is the same in both places. Reads try the cache copy first and fall back to the
 * files-directory copy. They return null when neither copy can be read.
 */
package com.renvator.evv.managers

import android.content.Context

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey

import com.renvator.evv.Configuration

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal class SecurityCryptoManager(private val applicationContext: Context, folder: String) {

    /**
     * One AES-256-GCM master key is used for both copies, so either copy decrypts with the same
     * key.
     */
    private val masterKey: MasterKey = MasterKey.Builder(applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    private val directory: File = File(applicationContext.cacheDir.path + "/" + folder)
    private val altDirectory: File = File(applicationContext.filesDir.path + "/" + folder)

    fun retrieveEncryptedFile(name: String): String? {
        // A missing file, or any exception while decrypting, gives null here and moves on to the
        // backup copy.
        readEncryptedFile(name)?.let { return it }

        readEncryptedFile(name, isBackup = true)?.let { return it }

        return null
    }

    private fun readEncryptedFile(fileToReadName: String, isBackup: Boolean = false): String? {
        Configuration.updateEnvironment(applicationContext)
        return try {
            val file = if (!isBackup) makeFile(fileToReadName) else makeFileBackup(fileToReadName)

            if (!file.exists()) return null
            val encryptedFile = EncryptedFile.Builder(
                applicationContext,
                file,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            val inputStream: FileInputStream = encryptedFile.openFileInput()
            val byteArrayOutputStream = ByteArrayOutputStream()
            var nextByte: Int = inputStream.read()
            while (nextByte != -1) {
                byteArrayOutputStream.write(nextByte)
                nextByte = inputStream.read()
            }

            val plaintext: ByteArray = byteArrayOutputStream.toByteArray()
            // Kotlin's String(ByteArray) decodes as UTF-8, which matches the encoding used when
            // writing.
            String(plaintext)
        } catch (e: Exception) {
            null
        }
    }

    fun storeEncryptedFile(name: String, content: String?) {
        writeEncryptedFile(name, content)
        // The two copies are written separately; an exception in one write is caught inside
        // writeEncryptedFile and does not stop the other.
        writeEncryptedFile(name, content, true)
    }

    private fun writeEncryptedFile(fileToWriteName: String, plainContent: String?, isBackup: Boolean = false) {
        try {
            val file = if (!isBackup) makeFile(fileToWriteName) else makeFileBackup(fileToWriteName)
            val encryptedFile = EncryptedFile.Builder(
                applicationContext,
                file,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            // Remove any previous file before writing the new content.
            if (file.exists()) file.delete()

            // Null content is stored as zero bytes, so a later read returns an empty string, not
            // null.
            val fileContent = plainContent?.toByteArray(StandardCharsets.UTF_8) ?: "".toByteArray(StandardCharsets.UTF_8)
            // EncryptedFile will not open output for a file that already exists, which is why the
            // deletion above must come first.
            val outputStream = encryptedFile.openFileOutput()
            outputStream.write(fileContent)
            outputStream.flush()
            outputStream.close()
        } catch (e: java.lang.Exception) {
        }
    }

    private fun makeFile(fileName: String): File {
        if (!directory.exists()) {
            directory.mkdir()
        }
        // For example, "visit list" is URL-encoded to "visit+list" and then hashed to 32 uppercase
        // hex characters.
        val fileToCreateName = md5(URLEncoder.encode(fileName, UTF_8))
        return File(directory.path, fileToCreateName)
    }

    private fun makeFileBackup(fileName: String): File {
        if (!altDirectory.exists()) {
            altDirectory.mkdir()
        }
        val fileToCreateName = md5(URLEncoder.encode(fileName, UTF_8))
        return File(altDirectory.path, fileToCreateName)
    }

    fun md5(input: String): String {
        var result = input
        try {
            val md = MessageDigest.getInstance(MD5)
            val out = StringBuilder()
            for (b in md.digest(input.toByteArray())) {
                // "%02X" writes each byte, including negative ones, as two uppercase hex digits,
                // so the 16 digest bytes give 32 characters.
                val byteString = String.format(HEX_FORMAT, b)
                out.append(byteString)
            }
            result = out.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return result
    }

    companion object {
        private const val MD5 = "MD5"
        private const val UTF_8 = "UTF-8"
        private const val HEX_FORMAT = "%02X"
    }
}
