/*
 * Wraps another NetworkBuilder so each raw-string request stores its successful reply, and on a
 * failure that OfflineManager.checkOffline accepts returns the stored copy instead. The four
 * string methods (plain, async, retryable, retryable async) send their base call through checkBy.
 * The parser overloads call those and pass the text to createObject or createList, so parsing sees
 * live or cached text alike. Entries are keyed by userId plus fullPath.
 */
package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.log
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.createList
import com.renvator.core.kotlin.net.datacontract.createObject

class CachableServiceBuilder(
        private val context: Context,
        val base: NetworkBuilder,
        val userId: String,
        override val fullPath: String) : NetworkBuilder {
    private val tag = "CacheService"

    override fun getResponse(): String = checkBy {
        base.getResponse()
    }

    override fun <T : Any?> getResponse(parser: (JsonHelper) -> T) = createObject(parser, getResponse())

    override fun <T : Any?> getListResponse(parser: (JsonHelper) -> T) = createList(parser, getResponse())

    override suspend fun getResponseAsync(): String = checkBy {
        base.getResponseAsync()
    }

    override suspend fun <T : Any?> getResponseAsync(parser: (JsonHelper) -> T) = createObject(parser, getResponseAsync())

    override suspend fun getRetryableResponseAsync(): String = checkBy {
        base.getRetryableResponseAsync()
    }

    override suspend fun <T : Any?> getRetryableResponseAsync(parser: (JsonHelper) -> T) = createObject(parser, getRetryableResponseAsync())

    override suspend fun <T : Any?> getListResponseAsync(parser: (JsonHelper) -> T) = createList(parser, getResponseAsync())

    override fun <T : Any?> getRetryableResponse(parser: (JsonHelper) -> T) = createObject(parser, getRetryableResponse())

    override fun getRetryableResponse(): String = checkBy {
        base.getRetryableResponse()
    }

    // Caches a successful response; when offline, falls back to the cached copy if there is one
    private inline fun checkBy(block: () ->String): String =try {
        // The reply is saved only after block returns, so a failed call never overwrites a stored
        // reply; an exception from persistCache itself also lands in the catch below.
        block().also {
            OfflineManager.persistCache(userId, fullPath, it, context)
            log(tag, "Persist $fullPath for $userId")
        }
    } catch (e: Exception) {
        // Exceptions not classed as offline are rethrown unchanged, without looking at the cache.
        if (OfflineManager.checkOffline(e, context)) {
            log(tag, "Is Offline")
            val cache = OfflineManager.loadCache(userId, fullPath, context)
            // A null or empty stored string counts as no cache, so the original exception is
            // rethrown rather than returning blank text.
            if (cache?.isNotEmpty() == true) {
                log(tag, "Found cache $fullPath for $userId")
                cache
            }else {
                log(tag, "Cache not found")
                throw e
            }
        }else throw e
    }
}
