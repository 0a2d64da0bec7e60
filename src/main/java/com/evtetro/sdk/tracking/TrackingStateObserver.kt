package com.evtetro.sdk.tracking

/**
 * Told when tracking stops; keeps whether it was stopped.
 */
class TrackingStateObserver private constructor() {
    var isStopped = false
        private set

    fun onStop() {
        isStopped = true
    }

    companion object {
        private val instance = TrackingStateObserver()

        @JvmStatic
        fun getInstance(): TrackingStateObserver = instance
    }
}
