@file:JvmName("ETagServiceBuilderKt")

package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder

/**
 * The receiver is not read. url becomes fullPath in place of base.fullPath, so the cache keys
 * follow url.
 */
fun NetworkBuilder.enableETag(context: Context,
                              base: ServiceBuilder,
                              userId : String,
                              url: String) =
        ETagServiceBuilder(context, base, userId, url)
