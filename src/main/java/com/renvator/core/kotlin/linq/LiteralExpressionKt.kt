/*
 * Converts values for SQL binding: enums become their ordinal and dates become epoch milliseconds.
 */
@file:JvmName("LiteralExpressionKt")

package com.renvator.core.kotlin.linq

import java.util.Date

internal fun typeConvert(value: Any?): Any? = when(value) {
    is Enum<*> -> value.ordinal
    is Date -> value.time
    else -> value
}
