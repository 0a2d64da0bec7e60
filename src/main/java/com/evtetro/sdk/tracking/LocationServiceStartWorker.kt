package com.evtetro.sdk.tracking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.firebase.messaging.FirebaseMessaging
import com.evtetro.sdk.tracking.base.SdkManagerProvider
import com.evtetro.sdk.tracking.core.model.autotrack.AutoTrackingConfig
import com.evtetro.sdk.tracking.core.model.autotrack.WorkTiming
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.core.utils.CoreUtils
import com.evtetro.sdk.tracking.core.utils.LogsUtils
import com.evtetro.sdk.tracking.core.utils.PhoneStateUtils
import com.evtetro.sdk.tracking.core.utils.Utils
import com.evtetro.sdk.tracking.utils.LocationHelper
import com.evtetro.sdk.tracking.utils.PhoneStateAndroidSUtils

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Periodic check, about every two minutes, that starts or stops the beacon tracking service from
 * the saved auto-tracking window or the beacon flag.
 */
class LocationServiceStartWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        LogsUtils.d("doWork LocationServiceStartWorker")
        // The next run is enqueued before any work here, so the chain keeps going even if later
        // steps throw.
        scheduleNextTask(applicationContext)

        val beaconConfiguration =
            CorePreference.getInstance().getBeaconConfiguration(applicationContext)
        // An auto-tracking config takes priority; the plain beacon flag is read only when no
        // config is stored.
        if (beaconConfiguration?.autoTrackingConfig != null) {
            handleAutoTracking(beaconConfiguration.autoTrackingConfig!!)
        } else {

            if (CorePreference.getInstance().isBeaconEnabled(applicationContext)) {
                LogsUtils.d("Inside Else start")

                val hasLocationPermission = ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    // From Android O, a service started from the background has to be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        applicationContext.startForegroundService(
                            Intent(
                                applicationContext,
                                BeaconTrackerService::class.java
                            )
                        )
                    } else {
                        applicationContext.startService(
                            Intent(
                                applicationContext,
                                BeaconTrackerService::class.java
                            )
                        )
                    }
                }
            } else {
                LogsUtils.d("Inside else else")
                if (SdkManagerProvider.getSdkManager(applicationContext).isRunning) {
                    SdkManagerProvider.getSdkManager(applicationContext).stopTracking()
                }
            }
        }


        return Result.success()
    }

    private fun scheduleNextTask(context: Context) {

        val constraints = Constraints.Builder().build()
        val work = OneTimeWorkRequest.Builder(LocationServiceStartWorker::class.java)
            .setInitialDelay(2, TimeUnit.MINUTES)
            .addTag("beacon")
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("LocationServiceStartWorker", ExistingWorkPolicy.REPLACE, work)

    }

    /**
     * Builds today's date at the given 12-hour time, for example 12 pm gives 12:00 and 12 am gives
     * 00:00.
     */
    private fun getValidTime(hours: Int, minutes: Int, amPm: String): Long {
        var hours = hours
        // Calendar.HOUR runs 0-11, so 12 maps to 0 in both halves of the day
        if (hours == 12) {
            hours = 0
        }
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR] = hours
        calendar[Calendar.MINUTE] = minutes
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        // Any value other than "am", ignoring case, counts as PM.
        calendar[Calendar.AM_PM] =
            if (amPm.equals("am", ignoreCase = true)) Calendar.AM else Calendar.PM
        return calendar.timeInMillis
    }

    private fun handleAutoTracking(autoTrackingConfig: AutoTrackingConfig) {
        val hasLocationPermission = ActivityCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // A null or empty day list allows every day; otherwise today's Calendar.DAY_OF_WEEK, 1 for
        // Sunday through 7 for Saturday, has to be listed.
        val days: List<Int?>? = autoTrackingConfig.days

        if (days != null && days.isNotEmpty() && !days.contains(dayOfWeek)) {
            return
        }

        val startTimeConfig: WorkTiming? = autoTrackingConfig.startTimeConfig
        val endTimeConfig: WorkTiming? = autoTrackingConfig.endTimeConfig

        val currentTime: Long = System.currentTimeMillis()

        // Both times are built on today's date, so a window that crosses midnight, where the end
        // is earlier than the start, never matches here.
        if (startTimeConfig != null && endTimeConfig != null) {
            val startTime: Long = getValidTime(
                startTimeConfig.hours,
                startTimeConfig.minutes,
                startTimeConfig.amPm!!
            )
            val endTime: Long = getValidTime(
                endTimeConfig.hours,
                endTimeConfig.minutes, endTimeConfig.amPm!!
            )
            // Both ends are inclusive.
            if (startTime <= currentTime && currentTime <= endTime) {
                handleStartCloseTracking()
            } else {
                if (SdkManagerProvider.getSdkManager(applicationContext).isRunning)
                    stopTrackingService()
            }
        } else if (startTimeConfig != null && endTimeConfig == null) {
            val startTime: Long = getValidTime(
                startTimeConfig.hours,
                startTimeConfig.minutes, startTimeConfig.amPm!!
            )
            LogsUtils.d("Inside Time Config")
            if (startTime <= currentTime) {
                handleStartCloseTracking()
            }
        } else if (startTimeConfig == null && endTimeConfig != null) {
            val endTime: Long = getValidTime(
                endTimeConfig.hours,
                endTimeConfig.minutes, endTimeConfig.amPm!!
            )
            LogsUtils.d("Inside Time Config")
            if (currentTime <= endTime) {
                handleStartCloseTracking()
            } else {
                if (SdkManagerProvider.getSdkManager(applicationContext).isRunning)
                    stopTrackingService()
            }
        } else {
            if (SdkManagerProvider.getSdkManager(applicationContext).isRunning)
                SdkManagerProvider.getSdkManager(applicationContext).stopTracking()
        }
    }

    /**
     * Starts the service only when the beacon flag is on and it is not already running, so calls
     * that repeat every cycle start nothing new.
     */
    private fun handleStartCloseTracking() {
        if (CorePreference.getInstance().isBeaconEnabled(applicationContext)) {
            if (!CoreUtils.isServiceRunning(
                    applicationContext,
                    BeaconTrackerService::class.java
                )
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(
                        Intent(
                            applicationContext,
                            BeaconTrackerService::class.java
                        )
                    )
                } else {
                    applicationContext.startService(
                        Intent(
                            applicationContext,
                            BeaconTrackerService::class.java
                        )
                    )
                }
            }
        }
    }

    /**
     * Stops the service only when its notification is showing, but always stops the phone-state
     * listener and the topic subscription.
     */
    private fun stopTrackingService() {
        if (BeaconTrackerService.IS_SHOWING_NOTIFICATION) {
            applicationContext.stopService(Intent(applicationContext, BeaconTrackerService::class.java))
            TrackingStateObserver.getInstance().onStop()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PhoneStateAndroidSUtils.stopListen(applicationContext);

        } else {
            PhoneStateUtils.stopListen(applicationContext)
        }
        // The topic unsubscribe runs only when Firebase Messaging is on the classpath, and any
        // exception it throws is ignored so stopping continues.
        try {
            if (Utils.isOnClasspath("com.google.firebase.messaging.FirebaseMessaging")) {
                FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic(LocationHelper.TOPIC_BEACON_ANDROID)
            }
        } catch (ignored: Exception) {
        }
    }


    private val dayOfWeek: Int
        get() = Calendar.getInstance()[Calendar.DAY_OF_WEEK]

}
