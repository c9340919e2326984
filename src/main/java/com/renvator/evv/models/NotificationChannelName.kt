/*
 * An immutable holder that pairs a channel id and name with the integer important.
 */
package com.renvator.evv.models

class NotificationChannelName(val id: String,
                              val name: String,
                              val important: Int)
