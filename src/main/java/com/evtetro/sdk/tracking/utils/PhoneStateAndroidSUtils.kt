/*
 * Tracks the device's call state and signal level on Android 12 and later by registering one
 * TelephonyCallback that writes into two shared fields. startListen does nothing without
 * READ_PHONE_STATE or below API 31, and the callback runs on the main-thread executor. stopListen
 * unregisters the callback and ignores any exception. Callers read signalStrength and callState,
 * which keep their last values after listening stops.
 */
package com.evtetro.sdk.tracking.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.CellSignalStrength
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyCallback.CallStateListener
import android.telephony.TelephonyCallback.SignalStrengthsListener
import android.telephony.TelephonyManager
import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import com.evtetro.sdk.tracking.core.AppExecutors

object PhoneStateAndroidSUtils {
    /**
     * Holds a CellSignalStrength level from 0 to 4, and stays 0 until the first callback arrives.
     */
    var signalStrength = 0
    var callState = 0

    @JvmStatic
    fun startListen(context: Context) {
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val telephoneMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The instance is created once and reused, so stopListen unregisters the same object
            // that was registered.
            if (telephonyCallback == null) {
                telephonyCallback = PhoneStateCallBack()
            }
            telephoneMgr.registerTelephonyCallback(
                AppExecutors.getInstance().mainThread(),
                telephonyCallback!!
            )
        }
    }

    @JvmStatic
    fun stopListen(context: Context) {
        try {
            val telephoneMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (telephonyCallback != null) {
                    telephoneMgr.unregisterTelephonyCallback(telephonyCallback!!)
                }
            }
        } catch (_: Exception) {
        }
    }

    private var telephonyCallback: TelephonyCallback? = null

    private class PhoneStateCallBack : TelephonyCallback(), CallStateListener,
        SignalStrengthsListener {
        override fun onCallStateChanged(state: Int) {
            // Holds a TelephonyManager CALL_STATE_* value, where 0 means idle.
            callState = state
        }

        override fun onSignalStrengthsChanged(@NonNull strength: SignalStrength) {
            try {
                val cells = strength.getCellSignalStrengths()
                if (!cells.isEmpty()) {
                    // The last reported cell's level wins
                    for (cellSignalStrength in cells) {
                        signalStrength = cellSignalStrength.getLevel()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An empty cell list keeps the previous level, but a failure resets it to 0.
                signalStrength = 0
            }
        }
    }
}
