/*
 * Describes a network call whose response text is fetched blocking or suspending, with or without
 * retry, and can be mapped through a JsonHelper parser; list variants return one parsed value per
 * element.
 */
package com.renvator.core.kotlin.net.datacontract

interface NetworkBuilder {
  val fullPath: String

  fun getResponse(): String
  suspend fun getResponseAsync(): String
  fun getRetryableResponse(): String
  suspend fun getRetryableResponseAsync(): String

  fun <T> getResponse(parser: (JsonHelper) -> T): T
  suspend fun <T> getResponseAsync(parser: (JsonHelper) -> T): T
  fun <T> getListResponse(parser: (JsonHelper) -> T): List<T>
  suspend fun <T> getListResponseAsync(parser: (JsonHelper) -> T): List<T>
  fun <T> getRetryableResponse(parser: (JsonHelper) -> T): T
  suspend fun <T> getRetryableResponseAsync(parser: (JsonHelper) -> T): T
}
