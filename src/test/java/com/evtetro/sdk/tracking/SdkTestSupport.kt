/*
 * Resets the SDK between Robolectric tests and provides shared fixtures. freshSdk stops background
 * work, clears the SDK's static singletons and open sockets, and starts a BeaconServer whose TCP
 * port is published as a system property. configure writes the preferences for beacon mode,
 * auto-tracking, credentials and HTTP transport. Tests call freshSdk first and configure before
 * using the SDK, and they stop the returned server afterwards. battery, packet and fix supply
 * fixed device data, while runWorker and await let tests block on background work.
 */
package com.evtetro.sdk.tracking

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder

import beacon.BeaconServer

import com.evtetro.sdk.tracking.base.SdkManagerProvider
import com.evtetro.sdk.tracking.core.db.DbController
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp
import com.evtetro.sdk.tracking.core.service.TcpController
import com.evtetro.sdk.tracking.core.proxy.ServerProxyEngineProvider
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.transport.LocationTransportManager
import com.evtetro.sdk.tracking.utils.ServerConfig

import java.net.Socket

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber

/**
 * Device and SDK state for the tests: the SDK's process-wide singletons are dropped so each test
 * starts as a fresh process would, and the server stand-in listens on this machine.
 */
object SdkTestSupport {
    const val KEY = "device-key-1"
    const val TRACKING_CODE = "TRK-1"

    fun freshSdk(app: Application): BeaconServer {
        // Cancels all work and waits for the cancellation, before the WorkManager instances are
        // dropped below. This keeps jobs from the last test from running against the new state.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Quits the old transport worker's handler looper while the mWorker reference still
        // exists. Once the field is nulled below, that thread could no longer be reached.
        LocationTransportManager::class.java.getDeclaredField("mWorker").apply { isAccessible = true }.get(null)?.let { worker ->
            (worker.javaClass.getDeclaredField("mHandler").apply { isAccessible = true }.get(worker) as Handler?)?.looper?.quit()
        }
        // Plants a printing tree only once, because Timber keeps its trees across tests and a
        // second tree would print every line twice.
        if (Timber.treeCount == 0) Timber.plant(object : Timber.DebugTree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println("$tag: $message ${t ?: ""}")
        })
        for ((owner, field) in listOf(
            ServerProxyEngineProvider::class.java to "instance",
            LocationTransportManager::class.java to "mWorker",
            SdkManagerProvider::class.java to "sdkManager"
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Closes the sockets held by TcpController and DbController, so that no test reuses a
        // connection to the previous test's server.
        for ((owner, field) in listOf(TcpController.getController() to "socket", DbController to "client")) {
            (owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(owner) as Socket?)?.close()
        }
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Clearing these static instances lets WorkManager.getInstance initialize again for
            // the next test's application.
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val server = BeaconServer(KEY)
        // Asks for ports 0 and 0, then stores the TCP port the server actually reports in the
        // system property named by ServerConfig.PORT_PROPERTY.
        server.start(0, 0)
        System.setProperty(ServerConfig.PORT_PROPERTY, server.tcpPort().toString())
        return server
    }

    fun configure(
        context: Context,
        beaconEnabled: Boolean = false,
        autoTracking: String? = null,
        httpUrl: String? = null,
        claims: String = "[]"
    ) {
        // commit writes synchronously, so a worker run right afterwards sees the new values. A
        // null autoTracking or httpUrl removes that key, and the HTTP flag is set exactly when a
        // URL is given.
        context.getSharedPreferences(CorePreference.PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(CorePreference.KEY_BEACON_ENABLED, beaconEnabled)
            .putString(CorePreference.KEY_BEACON_CONFIGURATION, autoTracking?.let { "{\"autoTrackingConfig\":$it}" })
            .putString(
                CorePreference.KEY_INITIALIZATION_CONFIG,
                "{\"key\":\"$KEY\",\"trackingCode\":\"$TRACKING_CODE\",\"claimSetting\":$claims}"
            )
            .putBoolean(CorePreference.KEY_HTTP_PROXY_ENABLE, httpUrl != null)
            .putString(CorePreference.KEY_HTTP_URL, httpUrl)
            .commit()
    }

    /** The sticky battery broadcast a device always has. */
    fun battery(app: Application, level: Int = 80, voltage: Int = 4100, plugged: Int = 1) {
        // A sticky broadcast stays registered, so any later registration for
        // ACTION_BATTERY_CHANGED receives these extras at once.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        )
    }

    /** A packet as LocationHelper.addLocation leaves it with no battery broadcast: no voltage. */
    fun packet(latitude: Double = 28.61) = SendLocationModelTcp(TRACKING_CODE, fix(latitude), null, 0, null)

    fun fix(latitude: Double = 28.61, longitude: Double = 77.2, accuracy: Float = 8f): Location =
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            // The fixed time of 1_700_000_000_123 ms keeps packet timestamps predictable; they
            // come out as 1_700_000_000 seconds.
            time = 1_700_000_000_123L
        }

    /** Runs the worker to its end, with the parameters WorkManager would hand it. */
    fun runWorker(app: Application, worker: Class<out ListenableWorker>) {
        TestListenableWorkerBuilder.from(app, worker).build().startWork().get()
    }

    fun await(what: String, condition: () -> Boolean) {
        // Polls up to 500 times, each round running the main looper's queued tasks and then
        // sleeping 20 ms, about ten seconds in all. Once the condition holds, the remaining rounds
        // do nothing.
        repeat(500) {
            if (!condition()) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }
        // The condition is checked once more at the end, so a failure message names what never
        // happened.
        assertTrue(what, condition())
    }
}
