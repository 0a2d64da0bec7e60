package com.evtetro.sdk.tracking.base

import android.content.Context

/**
 * Holds the one SdkManager, built on the application context of the first caller.
 */
object SdkManagerProvider {
    private var sdkManager: SdkManager? = null

    @JvmStatic
    @Synchronized
    fun getSdkManager(context: Context): SdkManager {
        if (sdkManager == null) sdkManager = SdkManager(context.applicationContext)
        return sdkManager!!
    }
}
