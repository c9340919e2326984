package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.log
import com.renvator.core.kotlin.net.HttpMultiFileUploadClient
import com.renvator.core.kotlin.net.HttpUploadClient
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.evv.models.OAuthCredentials
import java.net.UnknownHostException

/*
 * This family of extension functions automatically refreshes OAuth credentials when
 * uploadClient receives an unauthorized HTTP response
 */

// wraps the service builder so that its requests reauthorize when unauthorized
fun ServiceBuilder.reauthorize(context: Context) : AuthorizeableServiceBuilder {
    return AuthorizeableServiceBuilder(context, this)
}

/**
 * Runs start() and, on an unauthorized failure with OAuth credentials, refreshes the token and
 * retries at most once. Any other failure is rethrown unchanged.
 */
suspend fun HttpUploadClient.startWithReauthorize(context: Context): String {
    // save a reference to the client that initiated the request
    val uploadClient = this
    val accountManager = AccountManager.shared(context)
    // if there are no oauth credentials, this is the same thing as calling start()
    val oauthCredentials = (uploadClient.credentials as? OAuthCredentials) ?: return this.start()

    // there is no point in trying if there is no internet
    return try {
        if (OfflineManager.isOffline()) {
            // Thrown inside the try so being offline goes through the same catch as a failed
            // start(), and start() is never called.
            throw UnknownHostException()
        }
        start()
    } catch (exception: Exception) {
        // check if the exception was unauthorized
        if (!AuthorizeableServiceBuilder.isUnauthorized(exception)) {
            throw exception
        }

        log("HttpUploadClient", "Unauthorized")
        // try to generate a new access token
        val accessToken = try {
            AuthorizeableServiceBuilder.requestToken(accountManager, oauthCredentials)
        } catch (e: Exception) { // error encountered trying to get access token
            null
        }

        // The new credentials stay on the client, so later start() calls use them too. If the
        // retry fails, that exception goes to the caller with no further refresh.
        if (accessToken != null ) {
            // replace existing credentials with new Credentials that include a new access token
            uploadClient.credentials =  accessToken.credentials
            log("HttpUploadClient", "Reauthorized")

            // attempt to start the request again with the new credentials
            uploadClient.start()
        }
        else {
            // if there was an error generating the access token, throw the original error
            throw exception
        }
    }
}

/**
 * Same flow as the single-file version, but it also logs failures that are not unauthorized before
 * rethrowing them.
 */
suspend fun HttpMultiFileUploadClient.startWithReauthorize(context: Context): Int {
    // save a reference to the client that initiated the request
    val uploadClient = this
    val accountManager = AccountManager.shared(context)

    // if there are no oauth credentials, this is the same thing as calling start()
    val oauthCredentials = (uploadClient.credentials as? OAuthCredentials) ?: return this.start()

    // there is no point in trying if there is no internet
    return try {
        if (OfflineManager.isOffline()) {
            throw UnknownHostException()
        }
        start()
    } catch (exception: Exception) {
        // check if the exception was unauthorized
        if (!AuthorizeableServiceBuilder.isUnauthorized(exception)) {
            log("HttpMultiFileUploadClient", exception.toString())
            throw exception
        }

        log("HttpMultiFileUploadClient", "Unauthorized")
        // try to generate a new access token
        val accessToken = try {
            AuthorizeableServiceBuilder.requestToken(accountManager, oauthCredentials)
        } catch (e: Exception) {
            null
        }
        if (accessToken != null) {
            // replace existing credentials with new Credentials that include a new access token
            uploadClient.credentials =  accessToken.credentials
            log("HttpMultiFileUploadClient", "Reauthorized")

            // attempt to start the request again with the new credentials
            uploadClient.start()
        }
        else {
            // if there was an error generating the access token, throw the original error
            throw exception
        }
    }
}
