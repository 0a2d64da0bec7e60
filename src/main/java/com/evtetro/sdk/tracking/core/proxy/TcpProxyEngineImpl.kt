/*
 * Sends tracking data over TCP by passing each call to the TcpController singleton, which does the
 * encoding, sending and heartbeats. Unlike the HTTP engine, it overrides sendHeartBeat.
 */
package com.evtetro.sdk.tracking.core.proxy

import android.content.Context
import android.location.Location

import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.core.service.TcpController
import com.evtetro.sdk.tracking.transport.SendDataPacketStatus

class TcpProxyEngineImpl(val context: Context) : ProxyEngineImpl {

    /**
     * Building the engine initializes the controller with this context before any send can reach
     * it. The provider creates the engine at most once while its cached instance is set.
     */
    init {
        TcpController.getController().init(context)
    }

    override fun sendData(locationTime: Long, pLocation: Location?, acceleration: DoubleArray?, totalSatelliteInFix: Int, proximity_sensor: Float?, barometer_sensor: Float?, temperature_sensor: Float?, light_sensor: Float?, device_state: Int, gyro: DoubleArray?, tripStatus: Int, locationPermission: Int?, greenDriveType: Int?, isLocationSendToServerRequired: Boolean, isSOS: Boolean?) {
        TcpController.getController()
            .sendLocationContent(locationTime, pLocation, acceleration, totalSatelliteInFix, proximity_sensor, barometer_sensor, temperature_sensor, light_sensor, device_state, gyro, tripStatus, locationPermission, greenDriveType, isLocationSendToServerRequired, isSOS)
    }

    override fun sendTCPData(content: TcpContent, callback: SendDataPacketStatus) {
        // The callback is passed straight through, so TcpController decides when the callback
        // fires and on which thread.
        TcpController.getController().sendTCPData(content, callback)
    }

    override fun sendHeartBeat() {
        TcpController.getController().sendHeartBeat(context)
    }
}
