package com.evtetro.sdk.tracking

/**
 * Told the battery level read with each packet; keeps the latest, null until told.
 */
class DeviceStateChangeObserver private constructor() {
    var batteryLevel: Int? = null
        private set

    fun onBatteryChange(level: Int) {
        batteryLevel = level
    }

    companion object {
        private val instance = DeviceStateChangeObserver()

        @JvmStatic
        fun getInstance(): DeviceStateChangeObserver = instance
    }
}
