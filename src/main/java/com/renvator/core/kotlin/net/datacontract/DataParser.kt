/*
 * Turns JSON text into typed values by wrapping each parsed JSONObject in a JsonHelper and handing
 * it to a caller-supplied parser.
 */
package com.renvator.core.kotlin.net.datacontract

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

fun <T> ((JsonHelper) -> T).createObject(json: JSONObject): T = invoke(JsonHelper(json))
fun <T> ((JsonHelper) -> T).createObject(string: String): T = invoke(JsonHelper(JSONObject(JSONTokener(string))))
fun <T> ((JsonHelper) -> T).createList(string: String): List<T> {
    val tokener = JSONTokener(string)
    val list = JSONArray(tokener)
    // Each element must be a JSON object or getJSONObject throws; an empty array gives an empty
    // list.
    return (0 until list.length()).map { invoke(JsonHelper(list.getJSONObject(it))) }
}

/**
 * The JVM names must differ because an extension receiver compiles to the same first parameter.
 */
@JvmName("createObjectWith")
fun <T> createObject(parser: (JsonHelper) -> T, string: String): T = parser.createObject(string)
@JvmName("createListWith")
fun <T> createList(parser: (JsonHelper) -> T, string: String): List<T> = parser.createList(string)
