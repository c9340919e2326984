/*
 * Checks ServiceBuilder and the two upload clients end to end against an in-process JDK
 * HttpServer. Its one handler appends every request, in arrival order, to a list and answers with
 * the current status and reply. A test sets those two fields before a call to steer the next
 * answer, then reads the list to check method, query, content type and body. Each test instance
 * makes and starts its own server, which is stopped after the test.
 */
package com.renvator.core.kotlin.net

import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import com.renvator.evv.TestHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/**
 * ServiceBuilder and HttpUploadClient against a local server that records each request and
 * answers with the status and body set in [status] and [reply]. Robolectric gives android.util.Log;
 * the plain Application keeps the app's own start-up out of these tests. Requests go through
 * Android's OkHttp-based URL stack, as on a device (TestHost).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkTest {
    /**
     * One recorded request. The query is the raw form, still percent-encoded, and the body is
     * decoded with the platform charset.
     */
    private class Request(val method: String, val query: String?, val contentType: String?, val body: String)

    private val requests = mutableListOf<Request>()
    /**
     * The handler reads status and reply when it answers, so a change between calls affects only
     * the requests after it.
     */
    private var status = 200
    private var reply = "{}"
    /**
     * Port 0 lets the system pick a free port and backlog 0 takes the system default. The context
     * at "/" matches every path, /api included.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(Request(exchange.requestMethod, exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("Content-Type"), String(exchange.requestBody.readBytes())))
            val bytes = reply.toByteArray()
            // The reply length is sent as a fixed content length. Every reply the tests set is
            // non-empty, since a length of 0 here would mean a chunked body.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/api"

    init {
        // The init block runs after the property initializers above, so the server is already
        // listening before any request goes through the installed handler.
        TestHost.installUrlHandler()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun postSendsJsonBodyAndGetSendsQueryString() {
        ServiceBuilder(url).method(HttpMethod.POST).parameterEncodeType(ServiceBuilder.ParameterEncodeType.JSON_PREFERRED)
            .params { add("contact", "a@b.c").add("ids", listOf("1")) }.getResponse()
        ServiceBuilder(url).method(HttpMethod.GET).parameterEncodeType(ServiceBuilder.ParameterEncodeType.JSON_PREFERRED)
            .params { add("username", "a b") }.getResponse()
        // a JSON array with the default encode type is sent as JSON too
        ServiceBuilder(url).method(HttpMethod.POST).setJsonArray(JSONArray(listOf("v-1"))).getResponse()

        // Destructuring takes the first three recorded requests by position, so the three calls
        // above must run in this order.
        val (post, get, array) = requests
        assertEquals("POST", post.method)
        assertEquals("application/json", post.contentType)
        assertEquals("""{"contact":"a@b.c","ids":["1"]}""", post.body)
        assertEquals("GET", get.method)
        // The space in the value arrives form-encoded as a plus sign, and the GET sends no body.
        assertEquals("username=a+b", get.query)
        assertEquals("", get.body)
        assertEquals("application/json", array.contentType)
        assertEquals("""["v-1"]""", array.body)
    }

    @Test
    fun errorStatusRaisesHttpStatusExceptionWithCodeAndBody() {
        status = 404
        reply = """{"exception":"entitynotfoundexception"}"""
        // getResponse reports a non-2xx answer by throwing, so fail() runs only if it returned.
        try {
            ServiceBuilder(url).getResponse()
            fail()
        } catch (e: HttpStatusException) {
            assertEquals(404, e.statusCode)
            assertEquals(reply, e.content)
            // The exception name is taken from the "exception" field of the JSON error body.
            assertEquals("entitynotfoundexception", e.exceptionName)
        }
    }

    @Test
    fun multiFileClientSendsEachFileAsItIs() = runBlocking {
        HttpMultiFileUploadClient().run {
            setupConnection(url)
            addToken()
            addFilePart("signatures", "PNG".toByteArray(), "v-1_r-1.png")
            addFormField("signers", "RECIPIENT")
            assertEquals(200, start())
        }
        // The file bytes must follow the part headers unchanged and be closed by CRLF before the
        // next boundary.
        assertTrue(requests.single().body.contains("filename=\"v-1_r-1.png\"\r\n\r\nPNG\r\n--"))
    }

    @Test
    fun uploadClientPostsOneMultipartFile() = runBlocking {
        reply = """{"url":"https://files/avatar.jpeg"}"""
        val credentials = object : Credentials {
            override fun prepareRequest(connection: java.net.HttpURLConnection) =
                connection.setRequestProperty(HttpHeaders.AUTHORIZATION, "Bearer t")
        }
        assertEquals(reply, HttpUploadClient("JPEG".toByteArray(), "avatar.jpeg", url).authorize(credentials).start())

        val request = requests.single()
        assertEquals("POST", request.method)
        // The boundary is read from the request's Content-Type so the body can be checked against
        // it. The !! fails the test if no type was sent.
        val boundary = request.contentType!!.substringAfter("multipart/form-data; boundary=")
        assertTrue(request.body.startsWith("--$boundary\r\n"))
        assertTrue(request.body.contains("name=\"file\"; filename=\"avatar.jpeg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG\r\n--$boundary--"))

        // The second upload runs without credentials against a 401 answer. The error carries the
        // raw reply body.
        status = 401
        reply = "expired"
        try {
            HttpUploadClient(ByteArray(1), "v1", url).start()
            fail()
        } catch (e: HttpStatusException) {
            assertTrue(e.isUnauthorized)
            assertEquals("expired", e.content)
        }
    }
}
