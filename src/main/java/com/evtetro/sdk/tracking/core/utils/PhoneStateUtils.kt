/*
 * Tracks call state and signal level before Android S. A PhoneStateListener writes each callback's
 * value into two public fields, and callers read those fields whenever they need the latest state.
 * startListen registers the listener for both events and stopListen unregisters it, and the fields
 * keep their last values after stopping. Without READ_PHONE_STATE, startListen does nothing and
 * getGPRSType returns null.
 */
package com.evtetro.sdk.tracking.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

/**
 * Phone state before Android S, through PhoneStateListener; PhoneStateAndroidSUtils does the same
 * from S on.
 */
@Suppress("DEPRECATION")
object PhoneStateUtils {
    /**
     * Holds the level from SignalStrength.getLevel, 0 to 4, and stays 0 until the first callback
     * arrives.
     */
    var signalStrength = 0
    var callState = 0

    private val listener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            callState = state
        }

        override fun onSignalStrengthsChanged(strength: SignalStrength) {
            signalStrength = strength.level
        }
    }

    @JvmStatic
    fun startListen(context: Context) {
        if (!hasPhoneStatePermission(context)) return
        telephonyManager(context).listen(
            listener,
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_CALL_STATE
        )
    }

    @JvmStatic
    fun stopListen(context: Context) {
        try {
            // Any exception from unregistering is swallowed here, so it never reaches the caller.
            telephonyManager(context).listen(listener, PhoneStateListener.LISTEN_NONE)
        } catch (_: Exception) {
        }
    }

    /**
     * The generation of the mobile data network ("2G" to "5G"), null when unknown or not permitted.
     */
    @JvmStatic
    fun getGPRSType(context: Context): String? {
        if (!hasPhoneStatePermission(context)) return null
        return when (telephonyManager(context).dataNetworkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> null
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            // LTE and IWLAN both count as 4G. Any type not named in these branches, such as UMTS
            // or HSPA, falls to the 3G default.
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "3G"
        }
    }

    private fun hasPhoneStatePermission(context: Context) = ActivityCompat.checkSelfPermission(
        context, Manifest.permission.READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED

    private fun telephonyManager(context: Context) =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
}
