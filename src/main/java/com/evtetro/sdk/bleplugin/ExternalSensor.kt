package com.evtetro.sdk.bleplugin

/**
 * A BLE sensor reading as the SDK's caller hands it in; timestamp tells one reading from the next.
 */
data class ExternalSensor(val timestamp: Long)
