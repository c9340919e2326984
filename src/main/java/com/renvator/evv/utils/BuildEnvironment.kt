/*
 * Declares the per-build settings: host, clientId, keyCloakHost, realmName and the production
 * flag.
 */
package com.renvator.evv.utils

interface BuildEnvironment {

    val host: String

    val clientId: String

    val keyCloakHost: String

    val realmName: String

    val isProduction: Boolean
}
