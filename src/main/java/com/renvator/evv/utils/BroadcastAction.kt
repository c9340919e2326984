/*
 * Holds the action strings and extra keys for the app's broadcast intents. Each action is ROOT
 * plus an event name. The nested objects group the extra keys that go with particular actions, so
 * senders and receivers must use the same object.
 */
package com.renvator.evv.utils

object BroadcastAction {
    /**
     * Every action string starts with this prefix, so changing it renames all actions at once.
     */
    private const val ROOT = "com.renvator.evv.v2.action."

    const val OPEN_VISIT = "${ROOT}openVisitEvent"
    const val PROFILE_UPDATED = "${ROOT}profileUpdatedEvent"
    const val SESSION_EXPIRED = "${ROOT}sessionExpiredEvent"
    const val REFRESH_DOCUMENTS = "${ROOT}refreshDocumentsEvent"
    const val BADGE_CHANGED = "${ROOT}badgeChangedEvent"
    const val OPEN_MESSAGE = "${ROOT}openMessageEvent"
    const val OFFLINE_MODE_CHANGED = "${ROOT}offlineModeChanged"
    const val REFRESH_VISITS = "${ROOT}refreshVisitsEvent"
    const val REFRESH_PROVIDER_ACCOUNTS = "${ROOT}refreshProviderAccountsEvent"
    const val CLOSE_MENU = "${ROOT}closeMenu"
    const val VISITS_SYNCHRONIZED = "${ROOT}visitsSynchronized"
    const val VISITS_NOT_SYNCHRONIZED = "${ROOT}visitsNotSynchronized"
    /**
     * Receivers match on the string "visitAlreadyVerified", which the canceled case shares.
     */
    const val VISIT_ALREADY_VERIFIED_OR_CANCELED = "${ROOT}visitAlreadyVerified"
    const val REFRESH_MESSAGES = "${ROOT}refreshMessagesEvent"
    const val MESSAGE_ADDED = "${ROOT}messageAdded"
    const val MESSAGE_RECEIVED = "${ROOT}messageReceived"
    const val REFRESH_PATIENTS = "${ROOT}refreshPatientsEvent"
    const val REFRESH_PATIENT_NOTES = "${ROOT}refreshPatientNotesEvent"
    const val VISIT_CREATED = "${ROOT}visitCreated"

    object OpenVisit {
        const val KEY_VISIT_ID = "visitId"
    }

    object VisitStatusChanged {
        const val KEY_TITLE = "message"
        /**
         * Both keys are the same string, so a title and a message put in one intent share a single
         * extra.
         */
        const val KEY_MESSAGE = KEY_TITLE
    }

    object BadgeKeys {
        const val KEY_POSITION = "position"
        const val KEY_COUNT = "count"
        const val KEY_IS_SHOW_BADGE_REQUESTED = "isShowBadgeRequested"
    }

    object MessageKeys {
        const val KEY_MESSAGE_ID = "messageId"
    }

    object SessionExpiredKeys {
        const val KEY_IS_SESSION_EXPIRED = "isSessionExpired"
    }

    object OfflineMode {
        const val KEY_IS_OFFLINE = "isOffline"
        const val KEY_IS_OFFLINE_SET_BY_USER = "isOfflineByUser"
    }
}
