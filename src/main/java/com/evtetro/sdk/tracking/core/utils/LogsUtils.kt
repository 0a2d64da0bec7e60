package com.evtetro.sdk.tracking.core.utils

import timber.log.Timber

/**
 * The SDK's log calls, handed to Timber; nothing is written until the app plants a tree.
 */
object LogsUtils {
    @JvmStatic
    fun d(message: String) = Timber.d(message)

    @JvmStatic
    fun e(exception: Exception) = Timber.e(exception)

    @JvmStatic
    fun i(format: String, vararg args: Any?) = Timber.i(format, *args)
}
