/*
 * Uploads a byte array to a URL as a one-file multipart form. A caller builds it, optionally calls
 * authorize, then calls start from a coroutine. start moves the blocking connection work to the IO
 * dispatcher through async and suspends until that work ends. The body written is the opening
 * boundary, the part headers, the raw bytes and the closing boundary.
 */
package com.renvator.core.kotlin.net

import com.renvator.core.kotlin.async
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Uploads one file as a multipart/form-data POST, in the part named "file". start() returns the
 * response body of a 2xx answer and throws HttpStatusException for any other status.
 */
class HttpUploadClient(private val data: ByteArray, private val fileName: String, private val url: String) {
    var credentials: Credentials? = null

    /**
     * Passing null removes any earlier credentials. They are applied when start() runs.
     */
    fun authorize(credentials: Credentials?): HttpUploadClient {
        this.credentials = credentials
        return this
    }

    @Throws(HttpStatusException::class)
    suspend fun start(): String = async {
        // The boundary also goes into Content-Type so the server can split the parts; the time
        // suffix makes it differ between uploads.
        val boundary = "----HttpUploadClient" + System.currentTimeMillis()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Credentials are applied before outputStream is first requested, because request
            // headers cannot be changed once the connection is open.
            credentials?.prepareRequest(connection)

            // For example, "photo.jpg" gives image/jpeg; an unknown extension falls back to
            // application/octet-stream.
            val contentType = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
            // use closes the stream, which ends the request body before responseCode is read.
            DataOutputStream(connection.outputStream).use { os ->
                os.write(("--$boundary$lineEnd" +
                        "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"$lineEnd" +
                        "Content-Type: $contentType$lineEnd$lineEnd").toByteArray(Charsets.UTF_8))
                os.write(data)
                os.write("$lineEnd--$boundary--$lineEnd".toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            if (status in 200..299) {
                connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } else {
                // Some statuses come without a body, and then errorStream is null.
                val body = try {
                    (connection.errorStream ?: connection.inputStream)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                } catch (e: IOException) {
                    ""
                }
                // Thrown inside the async job; await rethrows it to the caller of start.
                throw HttpStatusException(body, status)
            }
        } finally {
            connection.disconnect()
        }
    }.await()

    companion object {
        private const val fieldName = "file"
        private const val lineEnd = "\r\n"
    }
}
