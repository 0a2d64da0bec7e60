/*
 * Each getter opens the named preferences file and reads one key, with no caching, so a value the
 * SDK's caller writes is seen on the next read. The two configs are parsed with a fresh Gson per
 * call; a missing key gives null, and the booleans default to false.
 */
package com.evtetro.sdk.tracking.core.utils

import android.content.Context
import android.content.SharedPreferences

import com.evtetro.sdk.tracking.core.CoreConfig
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse
import com.google.gson.Gson

/**
 * Reads the SDK's settings from the preferences file PREF_NAME; the two configs are stored as
 * JSON. The SDK's caller writes them.
 */
class CorePreference private constructor() {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isBeaconEnabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY_BEACON_ENABLED, false)

    /**
     * Malformed JSON makes Gson throw rather than return null.
     */
    fun getBeaconConfiguration(context: Context): CoreConfig? =
        preferences(context).getString(KEY_BEACON_CONFIGURATION, null)
            ?.let { Gson().fromJson(it, CoreConfig::class.java) }

    fun getInitializationConfig(context: Context): DeviceResponse? =
        preferences(context).getString(KEY_INITIALIZATION_CONFIG, null)
            ?.let { Gson().fromJson(it, DeviceResponse::class.java) }

    fun isHttpProxyEnable(context: Context): Boolean =
        preferences(context).getBoolean(KEY_HTTP_PROXY_ENABLE, false)

    /**
     * A missing URL comes back empty rather than null.
     */
    fun getHttpUrl(context: Context): String =
        preferences(context).getString(KEY_HTTP_URL, "") ?: ""

    companion object {
        /**
         * Public so that the code writing the file uses the same file and key names.
         */
        const val PREF_NAME = "com.evtetro.sdk.tracking.CORE_PREFERENCE"
        const val KEY_BEACON_ENABLED = "is_beacon_enabled"
        const val KEY_BEACON_CONFIGURATION = "beacon_configuration"
        const val KEY_INITIALIZATION_CONFIG = "initialization_config"
        const val KEY_HTTP_PROXY_ENABLE = "is_http_proxy_enable"
        const val KEY_HTTP_URL = "http_url"

        private val instance = CorePreference()

        @JvmStatic
        fun getInstance(): CorePreference = instance
    }
}
