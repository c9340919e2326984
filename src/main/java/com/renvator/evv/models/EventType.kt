/*
 * Common shape for timed events: an id, a provider, and optional start and end times.
 */
package com.renvator.evv.models

import java.util.Date

interface EventType {
    val id: String
    val provider: Provider
    var startTime: Date?
    var endTime: Date?
}
