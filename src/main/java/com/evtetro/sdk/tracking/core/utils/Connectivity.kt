/*
 * Reads connection state from system services on each call and caches nothing.
 */
package com.evtetro.sdk.tracking.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

object Connectivity {
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The Wi-Fi signal on a 0-4 scale, 0 also when Wi-Fi is not connected.
     */
    @JvmStatic
    fun getWifiSignalStrength(context: Context): Int {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo ?: return 0
        // A networkId of -1 means Wi-Fi is not associated; otherwise the RSSI is bucketed into
        // five levels.
        if (info.networkId == -1) return 0
        return WifiManager.calculateSignalLevel(info.rssi, 5)
    }
}
