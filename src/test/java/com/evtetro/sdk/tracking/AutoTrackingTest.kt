/*
 * Runs LocationServiceStartWorker against beacon and auto-tracking settings written to
 * preferences. It then checks which service the worker starts or stops, using Robolectric's record
 * of started and stopped services. Each case writes settings with configure and runs the worker
 * once through check() before reading the next started service. trackingRuns makes the system
 * report BeaconTrackerService as running, so that stopping can be observed. Windows are built as
 * JSON from a day list and start and end times.
 */
package com.evtetro.sdk.tracking

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context

import beacon.BeaconServer

import com.evtetro.sdk.tracking.SdkTestSupport.configure
import com.evtetro.sdk.tracking.SdkTestSupport.runWorker
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AutoTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BeaconServer
    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and it is used to build day
     * lists relative to today.
     */
    private val today = Calendar.getInstance()[Calendar.DAY_OF_WEEK]

    @Before
    fun setUp() {
        server = SdkTestSupport.freshSdk(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Drains any services started before the test, so that started() only sees starts made by
        // the worker under test.
        while (shadowOf(app).nextStartedService != null) continue
    }

    @After
    fun tearDown() = server.stop()

    private fun window(days: String = "null", start: String? = null, end: String? = null) =
        "{\"days\":$days,\"startTimeConfig\":$start,\"endTimeConfig\":$end}"

    private fun time(hours: Int, minutes: Int, amPm: String) = "{\"hours\":$hours,\"minutes\":$minutes,\"amPm\":\"$amPm\"}"

    private fun trackingRuns() {
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, BeaconTrackerService::class.java)
        // The worker is shown the service as running and its notification flag as set, so tracking
        // looks already on.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        BeaconTrackerService.IS_SHOWING_NOTIFICATION = true
    }

    private fun check() = runWorker(app, LocationServiceStartWorker::class.java)

    private fun started() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun beaconEnabledWithoutWindowStartsTrackingOnlyWithPermission() {
        configure(app, beaconEnabled = true)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        check()
        assertNull(started())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        check()
        assertEquals(BeaconTrackerService::class.java.name, started())
    }

    @Test
    fun beaconDisabledStopsRunningTracking() {
        // configure leaves beaconEnabled at its default of false.
        configure(app)
        trackingRuns()
        check()
        assertEquals(BeaconTrackerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(TrackingStateObserver.getInstance().isStopped)
    }

    @Test
    fun windowStartsInsideAndNothingOnAnUnlistedDay() {
        // today % 7 + 1 is tomorrow, and it wraps Saturday's 7 to Sunday's 1. With the all-day
        // window from 12:00 am to 11:59 pm, only the day decides whether tracking starts.
        configure(app, beaconEnabled = true, autoTracking = window("[${today % 7 + 1}]", time(12, 0, "am"), time(11, 59, "pm")))
        check()
        assertNull(started())
        configure(app, beaconEnabled = true, autoTracking = window("[$today]", time(12, 0, "am"), time(11, 59, "pm")))
        check()
        assertEquals(BeaconTrackerService::class.java.name, started())
    }

    @Test
    fun startOnlyWindowStartsOnceItsTimeHasCome() {
        configure(app, beaconEnabled = true, autoTracking = window(start = time(12, 0, "am")))
        check()
        assertEquals(BeaconTrackerService::class.java.name, started())
    }

    @Test
    fun endOnlyWindowStopsRunningTrackingOnceItsTimeHasPassed() {
        // An end of 12:00 am, which is midnight, has already passed at any time of day. So the
        // running service is stopped and nothing is started.
        configure(app, beaconEnabled = true, autoTracking = window(end = time(12, 0, "am")))
        trackingRuns()
        check()
        assertNull(started())
        assertEquals(BeaconTrackerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun windowOutsideItsHoursStopsRunningTracking() {
        // With start and end both at 12:00 am, the window contains no time at all, so the running
        // service is stopped.
        configure(app, beaconEnabled = true, autoTracking = window(start = time(12, 0, "am"), end = time(12, 0, "am")))
        trackingRuns()
        check()
        assertNull(started())
        assertEquals(BeaconTrackerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
