package com.evtetro.sdk.tracking.core.model.autotrack

/**
 * Days are Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday.
 */
class AutoTrackingConfig {
    var days: List<Int?>? = null
    var startTimeConfig: WorkTiming? = null
    var endTimeConfig: WorkTiming? = null
}
