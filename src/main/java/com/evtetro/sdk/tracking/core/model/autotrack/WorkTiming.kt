package com.evtetro.sdk.tracking.core.model.autotrack

/**
 * A 12-hour clock time: hours 1-12, minutes 0-59, amPm "am" or "pm".
 */
class WorkTiming {
    var hours: Int = 0
    var minutes: Int = 0
    var amPm: String? = null
}
