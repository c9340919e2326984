package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.log
import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.evv.models.AccessToken
import com.renvator.evv.models.OAuthCredentials
import java.util.LinkedList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps another builder so each async call that fails as unauthorized gets one retry after an
 * OAuth token refresh. The synchronous calls always throw.
 */
class AuthorizeableServiceBuilder(val context: Context, val base: ServiceBuilder, override val fullPath: String = base.fullPath): NetworkBuilder {
    companion object {
        private val tag = "ReauthorizeService"

        // Only one refresh request runs at a time; other callers wait in requestingHandlers
        private var requestingAccessToken = false
        private val requestingHandlers = LinkedList<Continuation<AccessToken>>()

        internal suspend fun requestToken(accountManager: AccountManager, credentials: OAuthCredentials): AccessToken = suspendCoroutine {
            // The caller is queued before the flag check, so the caller that starts the refresh is
            // resumed through the same list as the waiters.
            val startRefresh = synchronized(requestingHandlers) {
                requestingHandlers.add(it)
                val idle = !requestingAccessToken
                requestingAccessToken = true
                idle
            }
            if (startRefresh) {
                begin {
                    try {
                        log(tag, "Requesting a new access token")
                        val accessToken = Cloud2.refreshToken(credentials.refreshToken)
                        log(tag, "Received a new access token")
                        // New credentials are stored before any waiter resumes, so a retry never
                        // runs ahead of the stored token.
                        accountManager.updateCredentials(accessToken.credentials)
                        postAccessToken(accessToken)
                    } catch (ex: Exception) {
                        log(tag, "Error when requesting access token ${ex.message}")
                        postError(ex)
                    }
                }
            } else {
                log(tag, "Ignoring requesting a new access token")
            }
        }

        fun isUnauthorized(exception: Exception): Boolean {
            // Only an HttpStatusException that reports unauthorized counts here. Any other failure
            // is propagated.
            return exception is HttpStatusException && exception.isUnauthorized
        }

        private fun postAccessToken(accessToken: AccessToken) {
            // Taking the waiters out of the list before resuming makes sure no continuation is
            // resumed twice, because a second resume throws IllegalStateException.
            takeHandlers().forEach { it.resume(accessToken) }
        }

        private fun postError(e: Exception) {
            takeHandlers().forEach { it.resumeWithException(e) }
        }

        // The flag is reset together with clearing the list, so a caller arriving later starts a
        // fresh refresh.
        private fun takeHandlers(): List<Continuation<AccessToken>> = synchronized(requestingHandlers) {
            val handlers = requestingHandlers.toList()
            requestingHandlers.clear()
            requestingAccessToken = false
            handlers
        }
    }

    // An unsupported synchronous operation, consumers should call the async operation instead
    override fun getResponse(): String {
        throw UnsupportedOperationException("Unsupported synchronous method, please call async version")
    }

    // An unsupported synchronous operation, consumers should call the async operation instead
    override fun getRetryableResponse(): String {
        throw UnsupportedOperationException("Unsupported synchronous method, please call async version")
    }

    private suspend inline fun <T> authorizeBy(block: () -> T): T {
        val accountManager = AccountManager.shared(context)
        // Without OAuth credentials there is nothing to refresh, so the block runs once with no
        // retry.
        val credentials = base.credentials as? OAuthCredentials ?: return block()
        return try {
            block()
        } catch (ex: Exception) {
            if (isUnauthorized(ex)) {
                log(tag, "Unauthorized")

                // request a new access token
                val accessToken = try {
                    requestToken(accountManager, credentials)
                } catch (ex: Exception) {
                    // If the refresh fails, the original unauthorized exception is rethrown
                    // instead of the refresh error.
                    null // just swallow the exception and focus on the top most exception
                }

                when {
                    accessToken != null -> {
                        base.authorize(accessToken.credentials)
                        log(tag, "Authorized with a new access token")

                        // There is only one retry. If it fails again, that exception reaches the
                        // caller unchanged.
                        block() // retry the request
                    }
                    else -> throw ex // propagate the exception
                }
            } else {
                throw ex // propagate the exception
            }
        }
    }

    override suspend fun getRetryableResponseAsync(): String = authorizeBy { base.getRetryableResponseAsync() }

    override suspend fun getResponseAsync(): String = authorizeBy { base.getResponseAsync() }

    // An unsupported synchronous operation, consumers should call the async operation instead
    override fun <T> getResponse(parser: (JsonHelper) -> T): T {
        throw UnsupportedOperationException("Unsupported synchronous method, please call async version")
    }

    // An unsupported synchronous operation, consumers should call the async operation instead
    override fun <T> getRetryableResponse(parser: (JsonHelper) -> T): T {
        throw UnsupportedOperationException("Unsupported synchronous method, please call async version")
    }

    // An unsupported synchronous operation, consumers should call the async operation instead
    override fun <T> getListResponse(parser: (JsonHelper) -> T): List<T> {
        throw UnsupportedOperationException("Unsupported synchronous method, please call async version")
    }

    override suspend fun <T> getResponseAsync(parser: (JsonHelper) -> T): T = authorizeBy { base.getResponseAsync(parser) }

    override suspend fun <T> getRetryableResponseAsync(parser: (JsonHelper) -> T): T = authorizeBy { base.getRetryableResponseAsync(parser) }

    override suspend fun <T> getListResponseAsync(parser: (JsonHelper) -> T): List<T> = authorizeBy { base.getListResponseAsync(parser) }
}
