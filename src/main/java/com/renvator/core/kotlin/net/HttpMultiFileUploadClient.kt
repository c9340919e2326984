/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection, streaming text fields and
 * in-memory file bytes as parts and returning the HTTP status. Calls must come in a fixed order.
 * setupConnection opens and configures the connection, and authorize optionally stores
 * credentials. addToken applies those credentials and opens the request body. Any number of
 * addFormField and addFilePart calls append parts, and start writes the closing delimiter and
 * reads the reply. The connection and output stream are lateinit, so a part written before
 * addToken, or any step before setupConnection, throws UninitializedPropertyAccessException.
 */
package com.renvator.core.kotlin.net

import com.renvator.core.kotlin.async
import com.renvator.core.kotlin.log
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpMultiFileUploadClient {
    private var writer: PrintWriter?=null
    /**
     * Read only inside addToken, so a value set after addToken does not reach the request.
     */
    var credentials:Credentials?=null
    private lateinit var outputStream: OutputStream
    private lateinit var httpConn: HttpURLConnection

    companion object {
        /**
         * Every part opens with "--" plus this value, and the body ends with "--" plus this value
         * plus "--". Field or file content that contains this sequence would be taken by the
         * server as a delimiter.
         */
        private const val boundary = "----WebKitFormBoundaryVXhXkAWCsEUBfHEa"
        private const val lineEnd = "\r\n"
        private const val twoHyphens = "--";
    }

    suspend fun setupConnection(requestURL:String?){
        async{
            val url = URL(requestURL)
            // Opening the connection does not contact the server yet, so request properties can
            // still be set until the output stream is requested.
            httpConn = url.openConnection() as HttpURLConnection
            httpConn.useCaches = false
            httpConn.doOutput = true // indicates POST method
            httpConn.doInput = true
            httpConn.setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=$boundary")
        }.await()
    }
    suspend fun addToken(){
        async{
            credentials?.prepareRequest(httpConn)
            // Requesting the output stream fixes the request headers, so the credentials must
            // prepare the request before this line.
            outputStream = httpConn.outputStream
            writer = PrintWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), true)
        }.await()
    }

    suspend fun addFormField(name: String?, value: String?) {
        async{
            withContext(Dispatchers.IO){
                outputStream.write((twoHyphens+boundary).toByteArray(Charsets.UTF_8))
                outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))
                outputStream.write("Content-Disposition: form-data; name=\"$name\"".toByteArray(Charsets.UTF_8))
                outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))
                outputStream.write("Content-Type: text/plain; charset=${Charsets.UTF_8}".toByteArray(Charsets.UTF_8))
                outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))
                // The empty line ends the part headers. A null value still produces a part with an
                // empty body.
                outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))
                value?.let{ outputStream.write(it.toByteArray(Charsets.UTF_8)) }
                outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))
                outputStream.flush()
            }
        }.await()
    }

    suspend fun addFilePart(
        fieldName: String?,
        uploadFile: ByteArray?,
        fileName: String?) {

        async{
            withContext(Dispatchers.IO){
            outputStream.write((twoHyphens+boundary+lineEnd).toByteArray(Charsets.UTF_8))
            outputStream.write(
                ("Content-Disposition: form-data; name=\"" + fieldName + "\";"
                        + "filename=\"" + fileName + "\"" + lineEnd).toByteArray(
                    Charsets.UTF_8
                )
            )
            outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))
            // A null array leaves the part with headers only and an empty body.
            uploadFile?.let {
                val inputStream = ByteArrayInputStream(uploadFile)
                val bufferSize = 1024
                val buffer = ByteArray(bufferSize)
                var bytesRead = -1
                bytesRead = inputStream.read(buffer)
                // The array is copied in chunks of up to 1024 bytes. For example, 2500 bytes are
                // written as 1024, 1024 and 452, after which read returns -1 and the loop stops.
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
                inputStream.close()
            }
            // This CRLF ends the part so the next delimiter, or the closing one in start, begins
            // on its own line.
            outputStream.write(lineEnd.toByteArray(Charsets.UTF_8))

            outputStream.flush()
            }
        }.await()
    }


    @Throws(HttpStatusException::class)
    suspend fun start() : Int{
       return async{
            withContext(Dispatchers.IO) {
                val response = StringBuilder()
                var full = ""
                // The trailing "--" marks the final delimiter, so no part may be added after
                // start.
                outputStream.write(
                    (twoHyphens+boundary+twoHyphens+lineEnd).toByteArray(
                        Charsets.UTF_8
                    )
                )
                outputStream.flush()
                outputStream.close()
                // Reading the status sends the request if it has not been sent yet and blocks
                // until the reply headers arrive.
                val status = httpConn.responseCode
                when {
                    // Only status 200 returns normally. A 201 or 204 takes the else branch and
                    // throws.
                    status == HttpURLConnection.HTTP_OK -> {
                        val inputStream = httpConn.inputStream;
                        val buff = ByteArray(1024)
                        var size = inputStream.read(buff)
                        while (size > 0) {
                            response.append(String(buff, 0, size, Charsets.UTF_8))
                            size = inputStream.read(buff)
                        }
                        full = response.toString();
                        inputStream.close();
                        httpConn.disconnect()
                    }
                    else -> {
                        val errorStream = httpConn.errorStream;
                        val buff = ByteArray(1024)
                        // errorStream can be null when the reply has no body. The size then starts
                        // at -1, and the exception carries an empty message.
                        var size = errorStream?.read(buff) ?: -1
                        while (size > 0) {
                            response.append(String(buff, 0, size, Charsets.UTF_8))
                            size = errorStream?.read(buff) ?: -1
                        }
                        full = response.toString();
                        errorStream?.close();
                        httpConn.disconnect()
                        throw HttpStatusException(full, status)
                    }
                }
                // Only reached on status 200, since the other branch always throws.
                log("HttpMultiFileUploadClient", full)
                return@withContext status
            }
        }.await()
    }

    /**
     * Returns the same instance so calls can be chained. It must be called before addToken to take
     * effect.
     */
    fun authorize(credentials: Credentials?): HttpMultiFileUploadClient {
        this.credentials = credentials
        return this
    }


}
