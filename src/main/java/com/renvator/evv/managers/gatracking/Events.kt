/*
 * Builds the analytics events the app logs. Each factory returns a new FAEvent that pairs one of
 * the private event names with a Bundle of parameters, and the factories are grouped by area into
 * nested objects. Callers pass the result to GATracker.send, which forwards the name and bundle
 * unchanged.
 */
package com.renvator.evv.managers.gatracking

import android.os.Bundle
import com.renvator.core.kotlin.maxString
import com.renvator.core.kotlin.net.HttpStatusException

object Events {
	/**
	 * Parameter keys shared across events; the other keys are written inline.
	 */
	private const val PARAM_REASON = "reason"
	private const val PARAM_VISIT_ID = "visitId"
	private const val PARAM_SIGN_REASON = "sign_reason"
	private const val PARAM_SERVICE_ID = "serviceId"
	private const val PARAM_SERVICE_NAME = "serviceName"
	private const val PARAM_RECIPIENT_ID = "recipientId"

	private const val VERIFY_VISIT = "verify_visit"
	private const val SELECT_VISIT = "select_visit"
	private const val OPEN_NAVIGATION = "open_navigation"
	private const val CALL_RECIPIENT = "call_recipient"
	private const val VIEW_RECIPIENT = "view_recipient"

	private const val START_VISIT = "start_visit"
	private const val END_VISIT = "end_visit"
	private const val START_SERVICE = "start_service"
	private const val CANCEL_SERVICE = "cancel_service"
	private const val COMPLETE_SERVICE = "complete_service"
	private const val CANNOT_START_VISIT = "cannot_start_visit"
	private const val SIGN_WITH_REASON = "sign_with_reason"

	private const val REQUEST_EXCEPTION = "request_exception"
	private const val REQUEST_FAILED = "request_failed"
	private const val PERSIST_ENCRYPTED_EXCEPTION = "persist_encrypted_exception"
	private const val NULL_USER = "null_user"

	object User {
		fun userWasNull(exception: Exception, objectClass: String): FAEvent {
			val data = Bundle().apply {
				// The class's toString gives the "class "-prefixed name, a null message becomes an
				// empty string, and the stack frames are joined one per line.
				putString("exceptionName", exception.javaClass.toString())
				putString("exceptionDescription", exception.message ?: "")
				putString("exceptionStacktrace", exception.stackTrace.joinToString("\n"))
				putString("objectClass", objectClass)
			}
			return FAEvent(NULL_USER, data)
		}
	}

	object Encryption {
		fun persistEncryptedFailed(exception: Exception): FAEvent {
			val data = Bundle().apply {
				putString("exceptionName", exception.javaClass.toString())
				putString("exceptionDescription", exception.message ?: "")
				putString("exceptionStacktrace", exception.stackTrace.joinToString("\n"))
			}
			return FAEvent(PERSIST_ENCRYPTED_EXCEPTION, data)
		}
	}

	object Visit {
		fun startVisit(visitId: String) = FAEvent(START_VISIT, Bundle().apply { putString(PARAM_VISIT_ID, visitId) })
		/**
		 * The service events share one id-and-name bundle shape and differ only in event name.
		 */
		fun startService(id: String, name: String) = FAEvent(START_SERVICE, Bundle().apply {
			putString(PARAM_SERVICE_ID, id)
			putString(PARAM_SERVICE_NAME, name)
		})

		fun cancelService(id: String, name: String) = FAEvent(CANCEL_SERVICE, Bundle().apply {
			putString(PARAM_SERVICE_ID, id)
			putString(PARAM_SERVICE_NAME, name)
		})

		fun completeService(id: String, name: String) = FAEvent(COMPLETE_SERVICE, Bundle().apply {
			putString(PARAM_SERVICE_ID, id)
			putString(PARAM_SERVICE_NAME, name)
		})

		/**
		 * Logged under the cannot_start_visit name, with the visit id and reason.
		 */
		fun cancelVisit(visitId: String, reason: String) = FAEvent(CANNOT_START_VISIT, Bundle().apply {
			putString(PARAM_VISIT_ID, visitId)
			putString(PARAM_REASON, reason)
		})

		fun endVisit(visitId: String) = FAEvent(END_VISIT, Bundle().apply { putString(PARAM_VISIT_ID, visitId) })
		fun verifyVisit(visitId: String, signReason: String?) = FAEvent(VERIFY_VISIT, Bundle().apply {
			putString(PARAM_VISIT_ID, visitId)
			// A null sign reason is still put under its key, as a null value.
			putString(PARAM_SIGN_REASON, signReason)
		})

	}

	object View {
		/**
		 * Carries no parameters, so the event is sent with a null bundle.
		 */
		fun openNavigation() = FAEvent(OPEN_NAVIGATION, null)
		fun callPatient(patientId: String, phoneNumber: String) = FAEvent(CALL_RECIPIENT, Bundle().apply {
			putString(PARAM_RECIPIENT_ID, patientId)
			putString("phoneNumber", phoneNumber)
		})

		fun viewPatient(patientId: String) = FAEvent(VIEW_RECIPIENT, Bundle().apply { putString(PARAM_RECIPIENT_ID, patientId) })
		fun selectVisit(visitId: String) = FAEvent(SELECT_VISIT, Bundle().apply { putString(PARAM_VISIT_ID, visitId) })
		fun signWithReason(reason: String?) = FAEvent(SIGN_WITH_REASON, Bundle().apply { putString(PARAM_REASON, reason) })
	}

	object Cloud {
		fun requestException(url: String, userId: String?, status: Exception) = FAEvent(REQUEST_EXCEPTION, Bundle().apply {
			putString("url", url)
			// The userId key is left out entirely when no user id is known.
			userId?.let { putString("userId", it) }
			// Unlike the User and Encryption events, this stores the plain class name and passes
			// the message through maxString(100); the message is null when the exception has none.
			putString("exception", status.javaClass.name)
			putString("message", status.message?.maxString(100))
		})

		fun requestFailed(url: String, userId: String?, status: HttpStatusException) = FAEvent(REQUEST_FAILED, Bundle().apply {
			putString("url", url)
			userId?.let { putString("userId", it) }
			// The HTTP status goes in as an int, and the response content is passed through
			// maxString(100).
			putInt("statusCode", status.statusCode)
			putString("body", status.content.maxString(100))
		})
	}
}
