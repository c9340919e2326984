/*
 * Holds app-wide configuration: the active build environment, the OAuth endpoints derived from it,
 * and the notification id and channels. The environment comes from an index stored in Settings,
 * used to pick an entry from TellusEnvironment's values. An out-of-range index falls back to PROD.
 * currentEnvironment starts as PROD and changes only when updateEnvironment runs. keyCloak builds
 * a new KeyCloak from currentEnvironment on each access, so its URLs follow later environment
 * changes.
 */
package com.renvator.evv

import android.app.NotificationManager
import android.content.Context
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.NotificationChannelName
import com.renvator.evv.utils.BuildEnvironment
import com.renvator.evv.utils.TellusEnvironment

object Configuration {

    var currentEnvironment: BuildEnvironment = TellusEnvironment.PROD
        private set

    fun updateEnvironment(context: Context) {
        currentEnvironment = getEnvironment(context)
    }

    private fun getEnvironment(context: Context): BuildEnvironment {
        val index = Settings.shared(context).environment
        // getOrElse covers negative or too-large stored indexes: for example, index 7 with fewer
        // than eight environments yields PROD.
        return environments.getOrElse(index) { TellusEnvironment.PROD }
    }

    /**
     * Reads the same stored index as getEnvironment but returns the result without changing
     * currentEnvironment.
     */
    fun getEnvironmentPublic(context: Context): BuildEnvironment {
        val index = Settings.shared(context).environment
        return environments.getOrElse(index) { TellusEnvironment.PROD }
    }

    val keyCloak
        get() = KeyCloak(
            currentEnvironment.keyCloakHost,
            currentEnvironment.realmName,
            currentEnvironment.clientId
        )

    /**
     * A new array is built on every access, so changing it has no effect here.
     */
    val environments: Array<BuildEnvironment>
        get() = arrayOf<BuildEnvironment>(*TellusEnvironment.values())

    class KeyCloak(
        host: String,
        realmName: String,
        val clientId: String
    ) {
        val redirectUri = "com.renvator.evv.ahca:/oauth2/callback"
        // The three endpoint URLs share the host and realm path and differ only in the final
        // segment.
        val logoutUri =
            "$host/auth/realms/$realmName/protocol/openid-connect/logout"
        val accessTokenUri =
            "$host/auth/realms/$realmName/protocol/openid-connect/token"
        val authUri =
            "$host/auth/realms/$realmName/protocol/openid-connect/auth"
        val clientSecret = "<CLIENT_SECRET>"
    }

    object NotificationIds {
        const val upcomingVisit = -1
    }

    object NotificationChannels {
        val upcomingVisit = NotificationChannelName(
            "upcoming-visit",
            "Upcoming Visit",
            NotificationManager.IMPORTANCE_HIGH)
        val message = NotificationChannelName(
            "messages",
            "Messages",
            NotificationManager.IMPORTANCE_DEFAULT)
    }
}
