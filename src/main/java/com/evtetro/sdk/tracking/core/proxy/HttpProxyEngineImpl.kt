/*
 * Turns a location and sensor sample into an encoded packet and posts it over HTTP through the
 * Retrofit client, on a new IO coroutine for each call. LocationHelper builds the packet, and the
 * initialization config from CorePreference supplies the encoding key and tracking code. The
 * public sendData path does not wait for a result: a send that is not accepted calls addToDb,
 * which reports a lost connection to InTouchConnectionObserver. sendTCPData reports the outcome
 * through the caller's callback instead. A send counts as accepted only when the response code is
 * 202.
 */
package com.evtetro.sdk.tracking.core.proxy

import android.content.Context
import android.location.Location
import android.text.TextUtils

import com.evtetro.sdk.intouch.api.NetworkStatus
import com.evtetro.sdk.intouch.api.safeApiCall
import com.evtetro.sdk.tracking.InTouchConnectionObserver
import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.core.utils.Connectivity
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.core.utils.LogsUtils
import com.evtetro.sdk.tracking.transport.SendDataPacketStatus
import com.evtetro.sdk.tracking.utils.LocationHelper

import com.evtetro.sdk.intouch.api.RetrofitApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HttpProxyEngineImpl(val context: Context) : ProxyEngineImpl {
    override fun sendData(locationTime: Long, pLocation: Location?, acceleration: DoubleArray?, totalSatelliteInFix: Int, proximity_sensor: Float?, barometer_sensor: Float?, temperature_sensor: Float?, light_sensor: Float?, device_state: Int, gyro: DoubleArray?, tripStatus: Int, locationPermission: Int?, greenDriveType: Int?, isLocationSendToServerRequired: Boolean, isSOS: Boolean?) {
        val packet =
            LocationHelper.addLocation(context, locationTime, pLocation, acceleration, totalSatelliteInFix, proximity_sensor, barometer_sensor, temperature_sensor, light_sensor, device_state, gyro, tripStatus, locationPermission, greenDriveType, isSOS)
        // Without the initialization config there is no key or tracking code, so the packet built
        // above is dropped and nothing is sent or reported.
        val deviceResponse = CorePreference.getInstance().getInitializationConfig(context)
        if (deviceResponse == null) {
            LogsUtils.d("Send Location Content DeviceResponse is null")
            return
        }
        // The payload is the packet encoded with the config key; an empty payload ends the call
        // without any send or notification.
        val payload = LocationHelper.getBeaconPayloadBytes(packet, deviceResponse.key)
        if (!TextUtils.isEmpty(payload)) {
            // The flag is always false on this path.
            val content = TcpContent(payload, deviceResponse.trackingCode, LocationHelper.SCHEDULER_TYPE_LOCATION, locationTime, false)
            sendData(content)
        }
    }

    override fun sendTCPData(content: TcpContent, callback: SendDataPacketStatus) {
        try {
            // launch returns at once, so the callback fires later on an IO thread, and exceptions
            // thrown inside the coroutine body do not reach this catch.
            CoroutineScope(Dispatchers.IO).launch {

                // When offline the packet is reported as not accepted without a request.
                if (!Connectivity.isConnected(context)) {
                    callback.getStatusOfPacketData(false)
                    return@launch
                }
                val result = safeApiCall {
                    RetrofitApiClient.getOAuthApiClient().sendBeaconToInTouch(CorePreference.getInstance().getHttpUrl(context), content.code, content.content)
                }
                // Only code 202 counts as accepted, whether safeApiCall wraps the response as
                // Success or Error; for example, a Success with code 200 is still reported as
                // false.
                when (result) {
                    is NetworkStatus.Success -> when (result.code) {
                        202 -> callback.getStatusOfPacketData(true)
                        else -> callback.getStatusOfPacketData(false)
                    }
                    is NetworkStatus.Error -> when (result.code) {
                        202 -> callback.getStatusOfPacketData(true)
                        else -> callback.getStatusOfPacketData(false)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The no-callback send used by the public sendData: being offline, any code other than 202, or
     * any other NetworkStatus result all lead to addToDb.
     */
    private fun sendData(tcpContent: TcpContent) {
        try {
            CoroutineScope(Dispatchers.IO).launch {

                if (!Connectivity.isConnected(context)) {
                    addToDb(tcpContent)
                    return@launch
                }
                val result = safeApiCall {
                    RetrofitApiClient.getOAuthApiClient().sendBeaconToInTouch(CorePreference.getInstance().getHttpUrl(context), tcpContent.code, tcpContent.content)
                }
                when (result) {
                    is NetworkStatus.Success -> when (result.code) {
                        202 -> return@launch
                        else -> addToDb(tcpContent)
                    }
                    is NetworkStatus.Error -> when (result.code) {
                        202 -> return@launch
                        else -> addToDb(tcpContent)
                    }
                    else -> {
                        // Covers any NetworkStatus result other than Success and Error.
                        addToDb(tcpContent)
                    }
                }
            }
        } catch (e: Exception) {
            // Reached only if launching the coroutine itself throws.
            addToDb(tcpContent)
        }
    }

    private fun addToDb(tcpContent: TcpContent?) {
        // Every packet that is not accepted on the no-callback path passes false to the shared
        // connection observer, including the offline case checked before any request.
        InTouchConnectionObserver.getInstance().onConnectionStateChange(false)

        if (tcpContent != null) {
            tcpContent.type
        }
    }
}
