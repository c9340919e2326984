/*
 * Builds and sends one HTTP request through HttpURLConnection, configured fluently with method,
 * parameters, JSON body, headers, credentials and a cancellation token, and returns the response
 * as text, parsed objects, a list or a downloaded file. Every response path goes through
 * makeConnection, which applies timeouts and headers, writes the body through writeContent for
 * methods other than GET, and throws HttpStatusException for non-2xx codes. fullPath decides
 * whether parameters travel in the query string. Setters change shared builder state, so
 * configuration must be finished before a response method is called.
 */
package com.renvator.core.kotlin.net.datacontract

import com.renvator.core.kotlin.async
import com.renvator.core.kotlin.log
import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.HttpHeaders
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.MimeType
import com.renvator.core.kotlin.threading.CancellationToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

private const val tag = "Cloud"

/**
 * When isOffline is true, both timeouts are 1 ms, so a request fails almost at once instead of
 * waiting.
 */
class ServiceBuilder(private val url: String, private val isOffline: Boolean = false) : NetworkBuilder {

    interface OnResponseHeaderAvailableListener {
        fun onResponseHeaderAvailable(header: Map<String, List<String>>)
    }

    /**
     * Passing null removes the credentials, and makeConnection then skips authorization.
     */
    fun authorize(credentials: Credentials?) = apply {
        this.credentials = credentials
    }

    private var onResponseHeaderAvailableListener: OnResponseHeaderAvailableListener? = null

    var credentials: Credentials? = null
        private set

    fun setOnReceiveResponseHeaderListener(listener: OnResponseHeaderAvailableListener?) {
        onResponseHeaderAvailableListener = listener
    }

    private var method: HttpMethod = HttpMethod.GET

    /**
     * writeContent turns URL_ENCODED_PREFERRED into JSON when params hold an object, and into
     * URL_ENCODED otherwise. JSON_PREFERRED passes through unchanged and is written as JSON.
     */
    enum class ParameterEncodeType {
        URL_ENCODED_PREFERRED,
        URL_ENCODED,
        JSON,
        JSON_PREFERRED
    }

    private var parameterEncodeType: ParameterEncodeType = ParameterEncodeType.URL_ENCODED_PREFERRED

    /**
     * Sets the Accept header in makeConnection; null leaves Accept unset.
     */
    private var mimeType: MimeType? = MimeType.json

    private val params = ParameterHelper()

    /**
     * Applied after Accept, Accept-Charset and credentials, so a header with the same name
     * replaces those values; among duplicates, the last one wins.
     */
    private val headers = mutableListOf<Pair<String, String>>()
    private var cancellationToken: CancellationToken? = null


    fun cancellationToken(token: CancellationToken): ServiceBuilder {
        cancellationToken = token
        return this
    }

    fun parameterEncodeType(type: ParameterEncodeType): ServiceBuilder {
        parameterEncodeType = type
        return this
    }

    /**
     * The parameter writes itself into the same helper that params() fills, so both kinds of call
     * add to one collection.
     */
    fun setParameter(parameter: Parameter): ServiceBuilder {
        parameter.toParameter(params)
        return this
    }

    private var jsonBody: JSONObject? = null
    private var jsonArray: JSONArray? = null

    fun setJsonBody(data: JSONObject): ServiceBuilder {
        jsonBody = data
        return this
    }

    fun setJsonArray(data: JSONArray): ServiceBuilder {
        jsonArray = data
        return this
    }

    fun method(method: HttpMethod): ServiceBuilder {
        this.method = method
        return this
    }

    fun mimeType(mimeType: MimeType?): ServiceBuilder {
        this.mimeType = mimeType
        return this
    }

    /**
     * The block runs against the existing helper, so repeated calls add to earlier parameters
     * instead of replacing them.
     */
    fun params(p: ParameterHelper.() -> Unit): ServiceBuilder {
        params.apply(p)
        return this
    }

    fun headers(h: MutableList<Pair<String, String>>.() -> Unit): ServiceBuilder {
        headers.apply(h)
        return this
    }

    private fun makeConnection(): HttpURLConnection {
        val url = URL(fullPath)
        log(tag, "URL:$url")
        (url.openConnection() as HttpURLConnection).also { connection ->
            if (isOffline) {
                connection.connectTimeout = 1
                connection.readTimeout = 1
            } else {
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
            }
            connection.requestMethod = method.name
            connection.instanceFollowRedirects = true

            mimeType?.let {
                connection.setRequestProperty(HttpHeaders.ACCEPT, it.contentType)
            }
            connection.setRequestProperty(HttpHeaders.ACCEPT_CHARSET, "utf-8")

            credentials?.let {
                it.prepareRequest(connection)
                log(tag, "Credentials: ${it.javaClass.simpleName}")
            }


            log(tag, "Headers:$headers")
            headers.forEach {
                connection.setRequestProperty(it.first, it.second)
            }

            cancellationToken?.onCancel {
                connection.disconnect()
            }

            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            writeContent(connection)

            val responseCode = connection.responseCode
            log(tag, "Response Code: $responseCode")

            // The range is half-open: 299 passes, while 300 or a 304 throws.
            if (responseCode < 200 || responseCode >= 300) {
                // For error codes, inputStream throws IOException, so errorStream is read instead.
                // If it is null, the exception carries an empty string.
                val stream = try {
                    connection.inputStream
                } catch (e: IOException) {
                    connection.errorStream
                }
                try {
                    val response = stream?.let { Utility.readString(it, connection.contentEncoding, connection.contentLength) } ?: ""
                    log(tag, "Response for ${fullPath}")
                    log(tag, "Response: $response")
                    // Thrown inside try so that the finally block still closes the stream.
                    throw HttpStatusException(response, responseCode)
                } finally {
                    try {
                        stream?.close()
                    } catch (ignored: IOException) {
                    }
                }
            }
            // Cancellation is checked only after a 2xx status has been confirmed.
            cancellationToken?.throwIfRequested()
            onResponseHeaderAvailableListener?.let { l ->
                l.onResponseHeaderAvailable(connection.headerFields)
                // Clearing the listener means it fires at most once per builder, even across
                // retries.
                onResponseHeaderAvailableListener = null
            }
            return connection
        }
    }

    /**
     * For GET with parameters, they are appended as a query. For example, url ".../items" with a=1
     * gives ".../items?a=1". Object parameters cannot be URL-encoded, so JSON, or
     * URL_ENCODED_PREFERRED with an object, throws instead.
     */
    override val fullPath: String get() {
        return if (method == HttpMethod.GET && !params.isEmpty()) {
            if (parameterEncodeType == ParameterEncodeType.JSON || (parameterEncodeType == ParameterEncodeType.URL_ENCODED_PREFERRED && params.hasObject())) {
                throw UnsupportedOperationException("Method GET doesn't support content type is json")
            }
            "$url?${params.toUrlEncoded()}"
        } else url
    }

    private fun writeContent(connection: HttpURLConnection) {
        // GET sends no body; its parameters are already in fullPath.
        if (method == HttpMethod.GET) return

        val type = when (parameterEncodeType) {
            ParameterEncodeType.URL_ENCODED_PREFERRED -> {
                if (params.hasObject()) {
                    ParameterEncodeType.JSON
                } else {
                    ParameterEncodeType.URL_ENCODED
                }
            }
            else -> parameterEncodeType
        }
        // The form type is used only when the resolved type is URL_ENCODED and neither jsonArray
        // nor jsonBody is set. After the array, jsonBody takes priority over params.
        val contentType = if (type == ParameterEncodeType.URL_ENCODED && jsonArray == null && jsonBody == null) "application/x-www-form-urlencoded" else "application/json"

        // A JSON array, when set, is sent instead of the parameters, and is labelled as JSON
        // whatever the encode type.
        val paramContent = jsonArray?.toString() ?: jsonBody?.toString() ?: if (type == ParameterEncodeType.URL_ENCODED) params.toUrlEncoded() else params.toJson().toString()

        log(tag, "Params: $paramContent")
        // Content-Length counts UTF-8 bytes, not characters, so "é" adds 2.
        val postData = paramContent.toByteArray(Charset.forName("UTF-8"))

        connection.setRequestProperty("Content-Type", contentType)
        connection.setRequestProperty("Content-Length", postData.size.toString())

        // use closes the stream after writing, even when write throws.
        DataOutputStream(connection.outputStream).use { os -> os.write(postData) }
    }

    /**
     * Counting starts at 1, so tryGetResponse makes at most three attempts in total.
     */
    override fun getRetryableResponse(): String = tryGetResponse(1)

    /**
     * Only HttpStatusException is retried; IOException and other failures propagate at once. Each
     * attempt calls makeConnection again, which rewrites the body.
     */
    private fun tryGetResponse(currentTry: Int): String {
        return try {
            val connection = makeConnection()
            val stream = connection.inputStream
            Utility.readString(stream, connection.contentEncoding, connection.contentLength)
        } catch (e: HttpStatusException) {
            // For example, with RESTEASY errors every time, attempts 1 and 2 each sleep 4 s, and
            // attempt 3 rethrows, adding 8 s of waiting in total.
            if (currentTry == 3) {
                throw HttpStatusException(e.content, e.statusCode)
            }
            // Any status error not flagged as RESTEASY is rethrown on the first attempt, without
            // delay.
            if (e.isRESTEASYError) {
                Thread.sleep(4000L)
                tryGetResponse(currentTry + 1)
            } else {
                throw HttpStatusException(e.content, e.statusCode)
            }
        }
    }

    /**
     * Parses the text from the retrying call, so parsing happens once, after a successful attempt.
     */
    override fun <T> getRetryableResponse(parser: JsonHelper.() -> T): T {
        return createObject(parser, getRetryableResponse())
    }

    /**
     * Makes a single attempt; a non-2xx status surfaces as HttpStatusException from
     * makeConnection.
     */
    override fun getResponse(): String {
        log(tag, "Response for ${fullPath}")
        val connection = makeConnection()
        val stream = connection.inputStream
        val response =  Utility.readString(stream, connection.contentEncoding, connection.contentLength)
        log(tag, "Response: $response")
        return response
    }

    override fun <T> getResponse(parser: JsonHelper.() -> T): T {
        return createObject(parser, getResponse())
    }

    /**
     * Parses the text into a list through createList, using the same single-attempt request.
     */
    override fun <T> getListResponse(parser: JsonHelper.() -> T): List<T> {
        return createList(parser, getResponse())
    }

    /**
     * Each async variant runs the matching blocking call inside async and suspends until it
     * finishes.
     */
    override suspend fun getResponseAsync(): String {
        return async {
            getResponse()
        }.await()
    }

    override suspend fun <T> getResponseAsync(parser: JsonHelper.() -> T): T {
        return async {
            getResponse(parser)
        }.await()
    }

    override suspend fun <T> getRetryableResponseAsync(parser: JsonHelper.() -> T): T {
        return async {
            getRetryableResponse(parser)
        }.await()
    }

    override suspend fun getRetryableResponseAsync(): String {
        return async {
            getRetryableResponse()
        }.await()
    }

    override suspend fun <T> getListResponseAsync(parser: JsonHelper.() -> T): List<T> {
        return async {
            getListResponse(parser)
        }.await()
    }

    /**
     * The listener receives downloaded bytes, the total and a downloading flag, and returns a
     * Boolean that is passed to copyStream along with the streams.
     */
    suspend fun downloadAsync(file: File, listener: ((downloadedBytes: Long, totalBytes: Long, isDownloading: Boolean) -> Boolean)? = null) {
        async {
            val connection = makeConnection()
            // The total is -1 when Content-length is missing or not a number.
            val contentLength = connection.getHeaderField("Content-length")?.toLongOrNull() ?: -1L
            connection.inputStream.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    Utility.copyStream(inputStream, outputStream, contentLength, listener)
                }
            }
        }.await()
    }

}
