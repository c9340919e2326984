/*
 * Wraps another NetworkBuilder and passes every request straight to it, adding only failure
 * reporting to the analytics tracker. Each sync and async entry point runs the wrapped call inside
 * a try block. An HttpStatusException is sent as a requestFailed event and any other Exception as
 * a requestException event, both tagged with fullPath and userId. The exception is then rethrown
 * unchanged, and successful results are returned exactly as the wrapped builder produced them. The
 * parser-taking retryable methods reuse the string retryable methods, so each failure is reported
 * once.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.createObject
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker

/**
 * fullPath defaults to the wrapped builder's path, so events name the same endpoint the request
 * went to; userId may be null and is passed to the events as is.
 */
class FirebaseAnalyticsServiceBuilder(val base: NetworkBuilder, val userId: String?, override val fullPath: String = base.fullPath): NetworkBuilder {
    override fun <T> getResponse(parser: (JsonHelper) -> T): T = checkBy {
        base.getResponse(parser)
    }

    override fun <T> getListResponse(parser: (JsonHelper) -> T): List<T> = checkBy {
        base.getListResponse(parser)
    }

    override fun getResponse(): String = checkBy {
        base.getResponse()
    }

    /**
     * Repeats checkBy's reporting in place: the catch sends one event and rethrows, so a coroutine
     * caller still sees the original exception.
     */
    override suspend fun <T> getResponseAsync(parser: (JsonHelper) -> T): T {
        return try {
            base.getResponseAsync(parser)
        } catch (e: Exception) {
            if (e is HttpStatusException) {
                GATracker.default.send(Events.Cloud.requestFailed(fullPath, userId, e))
            } else {
                GATracker.default.send(Events.Cloud.requestException(fullPath, userId, e))
            }
            throw e
        }
    }

    override suspend fun <T> getListResponseAsync(parser: (JsonHelper) -> T): List<T> {
        return try {
            base.getListResponseAsync(parser)
        } catch (e: Exception) {
            if (e is HttpStatusException) {
                GATracker.default.send(Events.Cloud.requestFailed(fullPath, userId, e))
            } else {
                GATracker.default.send(Events.Cloud.requestException(fullPath, userId, e))
            }
            throw e
        }
    }

    override suspend fun getResponseAsync(): String {
        return try {
            base.getResponseAsync()
        } catch (e: Exception) {
            if (e is HttpStatusException) {
                GATracker.default.send(Events.Cloud.requestFailed(fullPath, userId, e))
            } else {
                GATracker.default.send(Events.Cloud.requestException(fullPath, userId, e))
            }
            throw e
        }
    }

    /**
     * Fetches the raw string through the tracked retryable call, then parses it; an error thrown
     * by createObject happens outside any try block and is not reported.
     */
    override suspend fun <T> getRetryableResponseAsync(parser: (JsonHelper) -> T): T {
        val data = getRetryableResponseAsync()
        return createObject(parser, data)
    }

    override suspend fun getRetryableResponseAsync(): String {
        return try {
            base.getRetryableResponseAsync()
        } catch (e: Exception) {
            if (e is HttpStatusException) {
                GATracker.default.send(Events.Cloud.requestFailed(fullPath, userId, e))
            } else {
                GATracker.default.send(Events.Cloud.requestException(fullPath, userId, e))
            }
            throw e
        }
    }

    override fun <T> getRetryableResponse(parser: (JsonHelper) -> T): T {
        val data = getRetryableResponse()
        return createObject(parser, data)
    }

    override fun getRetryableResponse(): String {
        return try {
            base.getRetryableResponse()
        } catch (e: Exception) {
            if (e is HttpStatusException) {
                GATracker.default.send(Events.Cloud.requestFailed(fullPath, userId, e))
            } else {
                GATracker.default.send(Events.Cloud.requestException(fullPath, userId, e))
            }
            throw e
        }
    }

    /**
     * Shared by the synchronous overrides: Throwables that are not Exceptions, such as Errors,
     * skip the catch and are neither reported nor altered.
     */
    private inline fun <T> checkBy(cb: () -> T): T {
        return try {
            cb()
        } catch (e: Exception) {
            if (e is HttpStatusException) {
                GATracker.default.send(Events.Cloud.requestFailed(fullPath, userId, e))
            } else {
                GATracker.default.send(Events.Cloud.requestException(fullPath, userId, e))
            }
            throw e
        }
    }
}
