package com.evtetro.sdk.tracking

import android.content.Context
import android.os.Message

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.evtetro.sdk.tracking.core.db.LocationStorageProvider
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.core.utils.LogsUtils
import com.evtetro.sdk.tracking.transport.Constants
import com.evtetro.sdk.tracking.transport.LocationTransportManager

import java.util.concurrent.TimeUnit

/**
 * Runs one upload pass and, while stored records remain, chains another one-minute run that needs
 * a network connection.
 */
class LocationServiceSendDataWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        const val TAG = "com.evtetro.sdk.tracking.LocationServiceSendDataWorker"
    }

    override fun doWork(): Result {
        LogsUtils.d("doWork LocationServiceSendDataWorker")

        // Only uploads from here when the beacon is disabled and the store holds at least one
        // record; otherwise nothing is rescheduled and the chain ends.
        if (!CorePreference.getInstance().isBeaconEnabled(applicationContext) && LocationStorageProvider.getStorageEngine()
                .getRecordsCount() > 0
        ) {

            val message = Message()
            message.what = Constants.FLUSH_QUEUE
            message.arg1 = 1

            LocationTransportManager.getWorker(applicationContext).runMessage(message)
            scheduleNextTask(applicationContext)
        }
        return Result.success()
    }

    private fun scheduleNextTask(context: Context) {


        // Clears tagged work before enqueueing so only one follow-up run stays pending; REPLACE on
        // the unique name also drops any older request.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val work = OneTimeWorkRequest.Builder(LocationServiceSendDataWorker::class.java)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .addTag(TAG)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("LocationServiceSendDataWorker", ExistingWorkPolicy.REPLACE, work)

    }

}
