/*
 * Public contract for sending tracking data: a full location and sensor sample, a heartbeat, and a
 * prebuilt TcpContent whose result comes back through SendDataPacketStatus. ServerEngineProxy
 * implements it by forwarding each call to the selected transport engine.
 */
package com.evtetro.sdk.tracking.core.proxy

import android.location.Location

import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.transport.SendDataPacketStatus

interface ProxyEngine {

    fun sendData(
        locationTime: Long,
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
        isSOS: Boolean?
    )

    fun sendHeartBeat()

    fun sendTCPContentData(content: TcpContent, callback: SendDataPacketStatus)
}
