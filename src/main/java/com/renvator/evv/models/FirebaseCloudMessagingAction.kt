/*
 * Keys and action values carried in push message data, telling which message or visit to open.
 */
package com.renvator.evv.models

object FirebaseCloudMessagingAction {
    const val KEY_ACTION = "action"
    const val KEY_VISIT_ID = "visitId"
    const val KEY_MESSAGE_ID = "messageId"

    const val OPEN_MESSAGE = "openMessage"
    const val OPEN_VISIT = "openVisit"
    const val ACCEPT_PROVIDER = "acceptProvider"
}
