package com.evtetro.sdk.tracking.core

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Shared executors: one thread for disk work, a small pool for network work, and the main thread.
 */
class AppExecutors private constructor() {
    private val diskIO: Executor = Executors.newSingleThreadExecutor()
    private val networkIO: Executor = Executors.newFixedThreadPool(3)
    private val mainThread: Executor = Executor { command -> Handler(Looper.getMainLooper()).post(command) }

    fun diskIO(): Executor = diskIO

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread

    companion object {
        private val appExecutors by lazy { AppExecutors() }

        @JvmStatic
        fun getInstance(): AppExecutors = appExecutors
    }
}
