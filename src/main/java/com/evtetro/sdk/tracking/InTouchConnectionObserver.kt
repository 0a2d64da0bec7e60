package com.evtetro.sdk.tracking

/**
 * Told whether the link to the InTouch server is up; keeps the latest state, null until told.
 */
class InTouchConnectionObserver private constructor() {
    var isConnected: Boolean? = null
        private set

    fun onConnectionStateChange(connected: Boolean) {
        isConnected = connected
    }

    companion object {
        private val instance = InTouchConnectionObserver()

        @JvmStatic
        fun getInstance(): InTouchConnectionObserver = instance
    }
}
