/*
 * True only for an HttpStatusException whose isUnauthorized flag is set.
 */
package com.renvator.evv.extensions

import com.renvator.core.kotlin.net.HttpStatusException

fun Exception.isSessionExpired(): Boolean {
    return this is HttpStatusException && this.isUnauthorized
}
