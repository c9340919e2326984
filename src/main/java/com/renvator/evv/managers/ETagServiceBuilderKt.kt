@file:JvmName("ETagServiceBuilderKt")

package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder

/**
 * The request runs through the receiver (the reauthorizing, tracked builder), while the ETag header
 * and its listener are set on base, the ServiceBuilder underneath. url becomes fullPath in place of
 * base.fullPath, so the cache keys follow url.
 */
fun NetworkBuilder.enableETag(context: Context,
                              base: ServiceBuilder,
                              userId : String,
                              url: String) =
        ETagServiceBuilder(context, base, userId, url, this)
