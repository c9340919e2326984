/*
 * Wraps a NetworkBuilder in FirebaseAnalyticsServiceBuilder for failure reporting; the Context
 * overload reads the current account's user id, null if there is no current user.
 */
@file:JvmName("FirebaseAnalyticsServiceBuilderKt")

package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder

fun NetworkBuilder.track(userId: String?): FirebaseAnalyticsServiceBuilder {
    return FirebaseAnalyticsServiceBuilder(this, userId)
}

fun NetworkBuilder.track(context: Context): FirebaseAnalyticsServiceBuilder {
    val userId = AccountManager.shared(context).currentUser?.id
    return FirebaseAnalyticsServiceBuilder(this, userId)
}
