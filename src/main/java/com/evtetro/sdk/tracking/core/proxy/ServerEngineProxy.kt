/*
 * Maps ProxyEngine calls onto the ProxyEngineImpl given at construction and forwards each one
 * unchanged. The only change is the name: sendTCPContentData becomes sendTCPData.
 * ServerProxyEngineProvider builds it with the engine that the preferences select.
 */
package com.evtetro.sdk.tracking.core.proxy

import android.location.Location

import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.transport.SendDataPacketStatus

class ServerEngineProxy<T>(private val proxyEngineImpl: ProxyEngineImpl) : ProxyEngine {
    override fun sendTCPContentData(content: TcpContent, callback: SendDataPacketStatus) {
        proxyEngineImpl.sendTCPData(content, callback)
    }

    override fun sendHeartBeat() {
        proxyEngineImpl.sendHeartBeat()
    }

    /**
     * All fifteen arguments pass through in the same order, so adding a field means changing
     * ProxyEngine, ProxyEngineImpl and every engine together.
     */
    override fun sendData(locationTime: Long, pLocation: Location?, acceleration: DoubleArray?, totalSatelliteInFix: Int, proximity_sensor: Float?, barometer_sensor: Float?, temperature_sensor: Float?, light_sensor: Float?, device_state: Int, gyro: DoubleArray?, tripStatus: Int, locationPermission: Int?, greenDriveType: Int?, isLocationSendToServerRequired: Boolean, isSOS: Boolean?) {
        proxyEngineImpl.sendData(locationTime, pLocation, acceleration, totalSatelliteInFix, proximity_sensor, barometer_sensor, temperature_sensor, light_sensor, device_state, gyro, tripStatus, locationPermission, greenDriveType, isLocationSendToServerRequired, isSOS)
    }

}
