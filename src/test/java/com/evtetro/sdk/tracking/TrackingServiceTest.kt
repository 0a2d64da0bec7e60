/*
 * Creates BeaconTrackerService under Robolectric and feeds it GNSS status, call state and a
 * location through the shadows. It checks that a fix reaches the local server carrying the
 * satellite count, and that destroying the service stops all three inputs from being heard.
 * Results are read from static fields on BeaconTrackerService and PhoneStateAndroidSUtils, which
 * outlive a single test. await polls until the asynchronous callbacks land.
 */
package com.evtetro.sdk.tracking

import android.Manifest
import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.telephony.TelephonyManager

import beacon.BeaconServer

import com.evtetro.sdk.tracking.SdkTestSupport.await
import com.evtetro.sdk.tracking.SdkTestSupport.configure
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService
import com.evtetro.sdk.tracking.utils.PhoneStateAndroidSUtils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BeaconServer
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val telephonyManager get() = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    @Before
    fun setUp() {
        server = SdkTestSupport.freshSdk(app)
        SdkTestSupport.battery(app)
        configure(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each satellite is added as a GPS satellite marked as used in the fix, so count is also the
     * number of satellites in the fix.
     */
    private fun satellites(count: Int): GnssStatus = GnssStatus.Builder().apply {
        for (svid in 1..count) {
            addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
        }
    }.build()

    @Test
    fun runningServiceSendsEachFixAndStoppingUndoesEverything() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val controller = Robolectric.buildService(BeaconTrackerService::class.java).create()
        val service = controller.get()
        // Creating the service is enough to put it in the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(BeaconTrackerService.IS_SHOWING_NOTIFICATION)

        shadowOf(locationManager).simulateGnssStatus(satellites(3))
        await("satellites counted") { BeaconTrackerService.totalSatelliteInFix == 3 }
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING)
        await("call state heard") { PhoneStateAndroidSUtils.callState == TelephonyManager.CALL_STATE_RINGING }

        shadowOf(locationManager).simulateLocation(SdkTestSupport.fix())
        // A type-0 frame means the fix was sent live, and it must carry the three satellites
        // counted above.
        await("fix sent") { server.received.any { it.startsWith("0|") && it.contains("\"numberOfSatellites\":3") } }

        controller.destroy()
        assertFalse(BeaconTrackerService.IS_SHOWING_NOTIFICATION)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        shadowOf(locationManager).simulateGnssStatus(satellites(5))
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE)
        // After destroy, a new GNSS status and call state are sent and given time to arrive. The
        // unchanged values show that the listeners were removed.
        Thread.sleep(300)
        assertEquals(3, BeaconTrackerService.totalSatelliteInFix)
        assertEquals(TelephonyManager.CALL_STATE_RINGING, PhoneStateAndroidSUtils.callState)
    }

    @Test
    fun withoutPermissionsNoFixesOrPhoneStateAreListenedTo() {
        // callState is a static field that keeps its value from earlier tests. It is reset here
        // before checking that no listener changes it.
        PhoneStateAndroidSUtils.callState = 0
        Robolectric.buildService(BeaconTrackerService::class.java).create()
        // With neither fine location nor phone state granted, the service registers no location
        // listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        Thread.sleep(300)
        assertEquals(0, PhoneStateAndroidSUtils.callState)
    }
}
