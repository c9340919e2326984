package com.renvator.core.kotlin.net.datacontract

/**
 * A response lacks a field the parser cannot do without.
 */
class RequiredFieldException(val fieldName: String) : Exception("Required field '$fieldName' is missing")
