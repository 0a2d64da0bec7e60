/*
 * Contract for the transport engine behind ServerEngineProxy. The HTTP and TCP engines implement
 * it. Its method names differ slightly from ProxyEngine's: sendTCPData here stands for
 * sendTCPContentData there.
 */
package com.evtetro.sdk.tracking.core.proxy

import android.location.Location

import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.transport.SendDataPacketStatus

interface ProxyEngineImpl {
    fun sendData(locationTime: Long,
                 pLocation: Location?,
                 acceleration: DoubleArray?,
                 totalSatelliteInFix: Int,
                 proximity_sensor: Float?,
                 barometer_sensor: Float?,
                 temperature_sensor: Float?,
                 light_sensor: Float?,
                 device_state: Int,
                 gyro: DoubleArray?,
                 tripStatus: Int,
                 locationPermission: Int?,
                 greenDriveType: Int?,
                 isLocationSendToServerRequired: Boolean,
                 isSOS: Boolean?)

    fun sendTCPData(content: TcpContent, callback: SendDataPacketStatus)
    /**
     * This default has an empty body, so on an engine that does not override it, such as the HTTP
     * one, heartbeat calls do nothing.
     */
    fun sendHeartBeat() {}
}
