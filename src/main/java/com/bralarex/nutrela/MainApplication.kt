package com.bralarex.nutrela

import android.app.Application

import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.evtetro.sdk.tracking.LocationServiceSendDataWorker
import com.evtetro.sdk.tracking.LocationServiceStartWorker
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider

/**
 * Hands the tracking SDK its storage and starts its two worker chains; each worker enqueues its
 * own next run from then on.
 */
class MainApplication : Application(), Configuration.Provider {

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    LocationStorageProvider.init(this)
    val workManager = WorkManager.getInstance(this)
    workManager.enqueueUniqueWork(
        "LocationServiceStartWorker", ExistingWorkPolicy.KEEP,
        OneTimeWorkRequest.from(LocationServiceStartWorker::class.java))
    workManager.enqueueUniqueWork(
        "LocationServiceSendDataWorker", ExistingWorkPolicy.KEEP,
        OneTimeWorkRequest.from(LocationServiceSendDataWorker::class.java))
  }
}
