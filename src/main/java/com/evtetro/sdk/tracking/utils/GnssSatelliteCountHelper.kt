/*
 * Tracks how many satellites the GNSS engine reports and stores that count in a static field on
 * BeaconTrackerService, where it can be read when location records are built. A single shared
 * callback instance is used both to register and to unregister, so removal matches whatever
 * registration was made.
 */
package com.evtetro.sdk.tracking.utils

import android.location.GnssStatus
import android.location.LocationManager
import android.os.Build

import com.evtetro.sdk.tracking.core.AppExecutors
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService
import com.evtetro.sdk.tracking.core.utils.LogsUtils

object GnssSatelliteCountHelper {
    private val mGnssCallback: GnssStatus.Callback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            super.onSatelliteStatusChanged(status)
            // satelliteCount counts every satellite listed in this status, not only those used in
            // the fix.
            BeaconTrackerService.totalSatelliteInFix = status.satelliteCount
            LogsUtils.d("onSatelliteStatusChanged:- " + BeaconTrackerService.totalSatelliteInFix)
        }
    }

    @JvmStatic
    fun registerGpsSatelliteListener(mLocationManager: LocationManager) {
        LogsUtils.d("registerGpsSatelliteListener")
        // From API R onward, callbacks run on the disk executor; from N to Q they use the overload
        // without an executor; below N nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mLocationManager.registerGnssStatusCallback(
                AppExecutors.getInstance().diskIO(),
                mGnssCallback
            )

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocationManager.registerGnssStatusCallback(mGnssCallback)
        }
    }

    @JvmStatic
    fun unRegisterGpsSatelliteListener(mLocationManager: LocationManager) {
        // Must pass the same callback instance that was registered; below N there is nothing to
        // remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocationManager.unregisterGnssStatusCallback(mGnssCallback)
        }
    }

}
