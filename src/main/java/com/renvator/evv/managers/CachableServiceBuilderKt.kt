/*
 * Extension that wraps any NetworkBuilder in a CachableServiceBuilder.
 */
@file:JvmName("CachableServiceBuilderKt")

package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder

fun NetworkBuilder.cache(context: Context, userId: String, url: String? = null): CachableServiceBuilder {
    // A null url keeps the receiver's own fullPath as the cache key.
    return CachableServiceBuilder(context,this, userId, url ?: this.fullPath)
}
