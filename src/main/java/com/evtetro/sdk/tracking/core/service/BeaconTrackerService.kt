/*
 * Runs as a started, never bound, foreground service. onCreate puts up the ongoing notification
 * first, then, only with fine location permission, asks for GPS fixes and satellite callbacks, and
 * starts the phone-state listener chosen by API level. Each fix goes out through
 * ServerProxyEngineProvider.getBestProxyEngine, and onDestroy undoes the registrations before
 * dropping the notification. Two static fields are shared with the rest of the SDK.
 */
package com.evtetro.sdk.tracking.core.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.evtetro.sdk.tracking.core.proxy.ServerProxyEngineProvider
import com.evtetro.sdk.tracking.core.utils.PhoneStateUtils
import com.evtetro.sdk.tracking.utils.GnssSatelliteCountHelper
import com.evtetro.sdk.tracking.utils.PhoneStateAndroidSUtils

/**
 * The foreground tracking service: while it runs, every location fix goes to the chosen proxy
 * engine, with the satellite count and phone state listened to alongside.
 */
class BeaconTrackerService : Service(), LocationListener {

    companion object {
        /**
         * True once startForeground has run, false again in onDestroy; static, so other classes
         * can read it without a reference to the service.
         */
        @JvmField
        var IS_SHOWING_NOTIFICATION = false

        /**
         * Read on every fix here and by TcpController.sendHeartBeat; nothing in this class writes
         * it, so it stays 0 until another class does.
         */
        @JvmField
        var totalSatelliteInFix = 0

        private const val NOTIFICATION_ID = 4016
        private const val CHANNEL_ID = "beacon_tracking"
        /**
         * Minimum time between GPS fixes; with a 0 metre minimum distance, updates come about
         * every 10 s whether or not the device moves.
         */
        private const val UPDATE_INTERVAL_MS = 10_000L
    }

    private lateinit var locationManager: LocationManager

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        showNotification()
        // Without permission no updates are requested, so onLocationChanged never fires, yet the
        // service stays in the foreground and the phone-state listener below still starts.
        if (hasLocationPermission()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this)
            GnssSatelliteCountHelper.registerGpsSatelliteListener(locationManager)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PhoneStateAndroidSUtils.startListen(this)
        } else {
            PhoneStateUtils.startListen(this)
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, with a null intent,
     * which this method ignores.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onLocationChanged(location: Location) {
        ServerProxyEngineProvider.getBestProxyEngine(this).sendData(
            location.time, location, null, totalSatelliteInFix, null, null, null, null, 0, null, 1,
            if (hasLocationPermission()) 1 else 0, null, true, null
        )
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        GnssSatelliteCountHelper.unRegisterGpsSatelliteListener(locationManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PhoneStateAndroidSUtils.stopListen(this)
        } else {
            PhoneStateUtils.stopListen(this)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        IS_SHOWING_NOTIFICATION = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun hasLocationPermission() = ActivityCompat.checkSelfPermission(
        this, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The app label serves as both channel name and notification title; on O and later the
     * low-importance channel is created first, and on Q and later the location foreground type is
     * declared.
     */
    private fun showNotification() {
        val title = applicationInfo.loadLabel(packageManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText("Location tracking is on")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        IS_SHOWING_NOTIFICATION = true
    }
}
