/*
 * Sends location and heartbeat frames over one shared TCP socket. sendLocationContent builds the
 * packet through LocationHelper, reads the initialization config for the payload key and tracking
 * code, and hands the frame to the network pool, where sendTCPData writes it and waits for the
 * reply under socketLock. A location packet not meant to be sent, or not accepted, goes to
 * LocationTransportManager's worker as an ENQUEUE_LOCATION message.
 */
package com.evtetro.sdk.tracking.core.service

import android.content.Context
import android.location.Location
import android.os.Message

import com.evtetro.sdk.tracking.core.AppExecutors
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp
import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.core.utils.LogsUtils
import com.evtetro.sdk.tracking.transport.Constants
import com.evtetro.sdk.tracking.transport.LocationTransportManager
import com.evtetro.sdk.tracking.transport.SendDataPacketStatus
import com.evtetro.sdk.tracking.utils.LocationHelper
import com.evtetro.sdk.tracking.utils.ServerConfig

import java.io.IOException
import java.net.Socket

/**
 * The TCP link to the tracking server: each frame is "$type|code|content*" and the server answers
 * one byte, 1 when it accepted the frame.
 */
class TcpController private constructor() {
    /**
     * Set by init to the application context; sendLocationContent and enqueue throw if init has
     * not run.
     */
    private lateinit var context: Context
    /**
     * One frame at a time: the network pool has three threads, and the lock keeps each reply byte
     * paired with the frame just written.
     */
    private val socketLock = Any()
    private var socket: Socket? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Builds the packet for a fix and sends it as a type-0 frame when the caller asks for it;
     * otherwise, or when it is not accepted, the transport worker stores it for a later batch.
     */
    fun sendLocationContent(locationTime: Long, pLocation: Location?, acceleration: DoubleArray?, totalSatelliteInFix: Int, proximity_sensor: Float?, barometer_sensor: Float?, temperature_sensor: Float?, light_sensor: Float?, device_state: Int, gyro: DoubleArray?, tripStatus: Int, locationPermission: Int?, greenDriveType: Int?, isLocationSendToServerRequired: Boolean, isSOS: Boolean?) {
        val packet = LocationHelper.addLocation(context, locationTime, pLocation, acceleration, totalSatelliteInFix, proximity_sensor, barometer_sensor, temperature_sensor, light_sensor, device_state, gyro, tripStatus, locationPermission, greenDriveType, isSOS)
        val deviceResponse = CorePreference.getInstance().getInitializationConfig(context)
        // The packet was already built, but with no config it is neither sent nor queued.
        if (deviceResponse == null) {
            LogsUtils.d("Send Location Content DeviceResponse is null")
            return
        }
        if (!isLocationSendToServerRequired) {
            enqueue(packet)
            return
        }
        val payload = LocationHelper.getBeaconPayloadBytes(packet, deviceResponse.key)
        val content = TcpContent(payload, deviceResponse.trackingCode, LocationHelper.SCHEDULER_TYPE_LOCATION, locationTime, false)
        AppExecutors.getInstance().networkIO().execute {
            // Runs on the pool thread after the reply; only a refused or failed send is stored, an
            // accepted one is not kept.
            sendTCPData(content) { accepted -> if (!accepted) enqueue(packet) }
        }
    }

    /**
     * Writes the frame and reports whether the server accepted it; any failure reports false and
     * drops the connection, so the next frame reconnects.
     */
    fun sendTCPData(content: TcpContent, callback: SendDataPacketStatus) {
        // The callback runs after the lock is released, so a slow callback does not hold up other
        // frames.
        val accepted = synchronized(socketLock) {
            try {
                val client = connectedSocket()
                // Type 0, code AB and content xyz give $0|AB|xyz*; a null code or content is
                // written as the text null.
                client.getOutputStream().write(("$" + content.type + "|" + content.code + "|" + content.content + "*").toByteArray())
                client.getOutputStream().flush()
                // read blocks for up to soTimeout; a timeout or error jumps to the catch, and end
                // of stream (-1) or any byte other than 1 counts as refused.
                client.getInputStream().read() == 1
            } catch (e: Exception) {
                LogsUtils.e(e)
                close()
                false
            }
        }
        callback.getStatusOfPacketData(accepted)
    }

    /**
     * A type-4 frame carrying the device state without a fix.
     */
    fun sendHeartBeat(context: Context) {
        val deviceResponse = CorePreference.getInstance().getInitializationConfig(context) ?: return
        val now = System.currentTimeMillis()
        val packet = LocationHelper.addLocation(context, now, null, null, BeaconTrackerService.totalSatelliteInFix, null, null, null, null, 0, null, 1, null, null, null)
        // Time here is in seconds (5123 ms gives 5), unlike the location frame, though sendTCPData
        // never writes time into the frame.
        val content = TcpContent(LocationHelper.getBeaconPayloadBytes(packet, deviceResponse.key), deviceResponse.trackingCode, LocationHelper.SCHEDULER_TYPE_HEART_BEAT, now / 1000, false)
        AppExecutors.getInstance().networkIO().execute {
            // A refused heartbeat is only logged, never queued.
            sendTCPData(content) { accepted -> LogsUtils.d("Heartbeat accepted: $accepted") }
        }
    }

    private fun enqueue(packet: SendLocationModelTcp) {
        val message = Message.obtain()
        message.what = Constants.ENQUEUE_LOCATION
        message.obj = packet
        LocationTransportManager.getWorker(context).runMessage(message)
    }

    private fun connectedSocket(): Socket {
        // isConnected stays true after the peer closes, so a dead socket is found only when a
        // write or read fails, which closes it so the next call reconnects.
        socket?.let { if (it.isConnected && !it.isClosed) return it }
        val client = Socket(ServerConfig.getServerIp(), ServerConfig.getServerPort())
        client.keepAlive = ServerConfig.isKeepAlive
        client.soTimeout = ServerConfig.soTimeOut
        socket = client
        return client
    }

    private fun close() {
        try {
            socket?.close()
        } catch (e: IOException) {
            LogsUtils.e(e)
        }
        // Cleared even if close throws, so the next frame always opens a new socket.
        socket = null
    }

    companion object {
        private val controller = TcpController()

        @JvmStatic
        fun getController(): TcpController = controller
    }
}
