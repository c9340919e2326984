/*
 * Turns results and failures from network calls into one status-and-message value that callers can
 * test. makeCommonError picks a branch by exception type. HTTP errors keep their status code, and
 * 4xx bodies are parsed as JSON through createCreator. Connection, timeout and certificate
 * failures get negative codes and localized text from the Context. makeSuccess builds the 200
 * case, and the boolean getters classify a result by reading status alone.
 */
package com.renvator.evv.models

import android.content.Context
import com.renvator.core.kotlin.or
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.createObject
import com.renvator.evv.R
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import org.json.JSONException

/**
 * status holds either an HTTP code or one of the negative local codes. name, exceptionName and
 * stacktrace are filled from a parsed 4xx body, and exceptionName is also set in the fallback HTTP
 * branch.
 */
class ErrorResult(
    val status: Int,
    val message: String,
    val name: String = "",
    val exceptionName: String? = null,
    val stacktrace: String = ""
) {
    companion object {
        const val VISIT_ALREADY_COMPLETED = "visitalreadycompletedexception"
        const val ENTITY_NOT_FOUND = "entitynotfoundexception"
          private const val VISIT_ALREADY_CANCELLED = "visitalreadycancelledexception"

        /**
         * The three sets overlap, grouping the lowercase exception names in different
         * combinations; the cancelled name is private but still reachable through them.
         */
        val VISIT_EXCEPTIONS = setOf(VISIT_ALREADY_COMPLETED, VISIT_ALREADY_CANCELLED, ENTITY_NOT_FOUND)
        val STATUS_EXCEPTIONS = setOf(VISIT_ALREADY_COMPLETED, VISIT_ALREADY_CANCELLED)
        val NOT_FOUND_EXCEPTIONS = setOf(VISIT_ALREADY_CANCELLED, ENTITY_NOT_FOUND)

        /**
         * These codes are negative so they never collide with HTTP codes, which keeps ok and
         * isServerError false for local failures.
         */
        private const val CODE_NO_NETWORK = -1
        private const val CODE_UNKNOWN_ERROR = -2
        private const val CODE_TIMEOUT = -3

        /**
         * Takes the status from the HTTP response and every other field from keys in the JSON
         * body.
         */
        private fun createCreator(httpStatusCode: Int): JsonHelper.() -> ErrorResult = {
            ErrorResult(
                httpStatusCode,
                or(readString("message"), readString(("error_description"))),
                readString("error"),
                readString("exception"),
                readString("stacktrace")
            )
        }

        fun makeSuccess(message: String) = ErrorResult(200, message)

        fun makeCommonError(
            context: Context,
            exception: Exception
        ): ErrorResult {
            // Unknown host and connect failures both map to CODE_NO_NETWORK. A timeout maps to
            // CODE_TIMEOUT, and certificate path failures share CODE_UNKNOWN_ERROR with any other
            // exception, whose message becomes empty when null.
            return when (exception) {
                is HttpStatusException -> when {
                    // This check comes before the 4xx range, so a 401 gets the session-expired
                    // text instead of its parsed body.
                    exception.isUnauthorized -> ErrorResult(exception.statusCode,
                        context.getString(R.string.session_expired_title)
                    )

                    // For example, a 404 whose body has error and exception keys yields status 404
                    // with name and exceptionName set from them.
                    exception.statusCode in 400 until 500 -> try {
                        createObject(
                            createCreator(exception.statusCode),
                            exception.content
                        )
                    } catch (e: JSONException) {
                        // A body that is not valid JSON falls back to the generic server-error
                        // text but keeps the 4xx code.
                        ErrorResult(
                            exception.statusCode,
                            context.getString(R.string.message_server_error)
                        )
                    }

                    // For example, a 503 always shows the generic server-error text, whatever the
                    // body holds.
                    exception.statusCode in 500 until 600 -> ErrorResult(
                        exception.statusCode,
                        context.getString(R.string.message_server_error)
                    )

                    else -> ErrorResult(
                        exception.statusCode,
                        exception.statusCodeDescription,
                        exceptionName = exception.exceptionName
                    )

                }

                is UnknownHostException, is ConnectException -> ErrorResult(
                    CODE_NO_NETWORK,
                    context.getString(R.string.message_no_network)
                )

                is SocketTimeoutException -> ErrorResult(
                    CODE_TIMEOUT,
                    context.getString(R.string.message_timeout)
                )

                is CertPathValidatorException -> ErrorResult(
                    CODE_UNKNOWN_ERROR,
                    context.getString(R.string.message_certification_authority_error)
                )

                else -> ErrorResult(
                    CODE_UNKNOWN_ERROR,
                    exception.message ?: ""
                )

            }
        }
    }


    /**
     * Only exactly 200 counts, so other 2xx codes are not ok.
     */
    val ok: Boolean
        get() = status == 200

    val isUnauthorized: Boolean
        get() = status == 401

    val noNetwork: Boolean
        get() = status == CODE_NO_NETWORK

    val isBadRequest: Boolean
        get() = status == 400

    /**
     * This also matches codes of 600 and above from the fallback HTTP branch, but never the
     * negative local codes.
     */
    val isServerError: Boolean
        get() = status >= 500

}
