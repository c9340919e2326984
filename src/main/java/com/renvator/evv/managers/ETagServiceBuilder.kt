/*
 * Adds ETag-based conditional requests and response caching to a network call by wrapping a
 * NetworkBuilder. Each call goes through enable, which puts an If-None-Match header on base,
 * delegates to next and stores the returned body. When base reports response headers, the listener
 * saves the ETag for the next request. A "not modified" failure is answered from the stored body,
 * and entries are scoped by userId.
 */
package com.renvator.evv.managers

import android.content.Context
import android.text.TextUtils
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.core.kotlin.net.datacontract.createList
import com.renvator.core.kotlin.net.datacontract.createObject
import java.security.MessageDigest

class ETagServiceBuilder(val context: Context,
                         val base: ServiceBuilder,
                         val userId: String,
                         override val fullPath: String = base.fullPath,
                         private val next: NetworkBuilder = base) : NetworkBuilder, ServiceBuilder.OnResponseHeaderAvailableListener {

    init {
        // Registering in init means every response header base reports after construction reaches
        // onResponseHeaderAvailable.
        base.setOnReceiveResponseHeaderListener(this)
    }

    /**
     * For a fullPath of "x", the body is kept under md5("x") and the ETag under md5("ETag_x"), so
     * the two entries stay apart.
     */
    private val responseKey: String
        get() = fullPath.md5()
    private val eTagKey: String
        get() = "$PREFIX_ETAG$fullPath".md5()

    // Sends the stored ETag with the request; on "not modified" the cached response is returned instead
    private inline fun enable(block: () -> String): String {
        // Because enable is inline, block may call suspend functions from the suspend overloads;
        // with no stored ETag the default value is sent instead.
        val eTag = OfflineManager.loadCache(userId, eTagKey, context) ?: DEFAULT_ETAG_VALUE
        base.headers {
            add(HEADER_KEY_IF_NONE_MATCH to eTag)
        }
        return try {
            block().also {
                // Every successful body overwrites the cached one, so a later not-modified reply
                // returns the latest full response.
                OfflineManager.persistCache(userId, responseKey, it, context)
            }
        } catch (e: Exception) {
            if (e is HttpStatusException && e.isNotModified()) {
                log("Data is not modified")
                val cached = OfflineManager.loadCache(userId, responseKey, context)
                // A missing or empty cached body cannot stand in for the response, so the
                // not-modified exception is rethrown.
                if (cached != null && cached.isNotEmpty()) {
                    return cached
                }
            }
            throw e
        }
    }

    override fun getResponse(): String {
        return enable { next.getResponse() }
    }

    override fun <T> getResponse(parser: JsonHelper.() -> T): T {
        return createObject(parser, getResponse())
    }

    override fun <T> getListResponse(parser: JsonHelper.() -> T): List<T> {
        return createList(parser, getResponse())
    }

    override suspend fun getResponseAsync(): String {
        return enable { next.getResponseAsync() }
    }

    override suspend fun <T> getResponseAsync(parser: JsonHelper.() -> T): T {
        return createObject(parser, getResponseAsync())
    }

    override suspend fun getRetryableResponseAsync(): String {
        return enable { next.getRetryableResponseAsync() }
    }

    override suspend fun <T> getRetryableResponseAsync(parser: JsonHelper.() -> T): T {
        return createObject(parser, getRetryableResponseAsync())
    }

    override suspend fun <T> getListResponseAsync(parser: JsonHelper.() -> T): List<T> {
        return createList(parser, getResponseAsync())
    }

    override fun <T> getRetryableResponse(parser: JsonHelper.() -> T): T {
        return createObject(parser, getRetryableResponse())
    }

    override fun getRetryableResponse(): String {
        return enable { next.getRetryableResponse() }
    }

    /**
     * Stores the ETag header of a response for use in later requests
     */
    override fun onResponseHeaderAvailable(header: Map<String, List<String>>) {
        // Only a non-empty first ETag value is stored; otherwise the earlier ETag stays in the
        // cache.
        header[HEADER_KEY_ETAG]?.takeIf { it.isNotEmpty() && !TextUtils.isEmpty(it[0]) }
                ?.firstOrNull()?.let {
                    OfflineManager.persistCache(userId, eTagKey, it, context)
                }
    }

    private fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        // Each of the 16 digest bytes becomes two uppercase hex digits, giving a 32-character key.
        return md.digest(this.toByteArray()).joinToString("") {
            "%02X".format(it)
        }
    }

    private fun log(message: String) {
    }

    companion object {
        private const val DEFAULT_ETAG_VALUE = "Default-ETag-Value"
        private const val HEADER_KEY_ETAG = "ETag"
        private const val HEADER_KEY_IF_NONE_MATCH = "If-None-Match"
        private const val DEBUG_TAG = "ETagServiceBuilder"
        private const val PREFIX_ETAG = "ETag_"
    }
}
