/*
 * The request methods the network code can send, one constant per verb.
 */
package com.renvator.core.kotlin.net

/**
 * The constant's name is sent as the request method.
 */
enum class HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
