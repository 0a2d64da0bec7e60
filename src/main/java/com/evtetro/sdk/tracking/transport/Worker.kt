/*
 * Stores location packets locally and uploads them in batches over TCP from a background
 * HandlerThread. Callers post Messages through runMessage or scheduleNext, and both start a new
 * thread when mHandler is null. BeaconMessageHandler stores each enqueued packet, flushes right
 * away once the stored count reaches the upload limit, and otherwise schedules a delayed flush.
 * sendData encodes a batch with the device key and sends it through the proxy engine. On success
 * it deletes the sent records and repeats while records remain; on failure it reschedules a flush
 * with exponential backoff. mHandlerLock guards mHandler between caller threads and the worker
 * thread.
 */
package com.evtetro.sdk.tracking.transport

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.evtetro.sdk.tracking.core.CoreConfig
import com.evtetro.sdk.tracking.core.callbacks.ITcpScheduler
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider
import com.evtetro.sdk.tracking.core.db.vo.LocationPacket
import com.evtetro.sdk.tracking.core.db.vo.LocationTransportModel
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp
import com.evtetro.sdk.tracking.core.model.TcpContent
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse
import com.evtetro.sdk.tracking.core.proxy.ProxyEngine
import com.evtetro.sdk.tracking.core.proxy.ServerProxyEngineProvider
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.transport.Constants.EMPTY_QUEUES
import com.evtetro.sdk.tracking.transport.Constants.ENQUEUE_LOCATION
import com.evtetro.sdk.tracking.transport.Constants.FLUSH_QUEUE
import com.evtetro.sdk.tracking.transport.Constants.KILL_WORKER
import com.evtetro.sdk.tracking.utils.LocationHelper
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import timber.log.Timber

class Worker(private val mContext: Context) : ITcpScheduler {
    /**
     * The worker thread sets mHandler to null when it stops, and caller threads replace it on
     * restart, so both sides take this lock.
     */
    private val mHandlerLock: Any = Object()
    private var mHandler: Handler?
    private val proxyEngine: ProxyEngine
    private var mAveFlushFrequency: Long = 0
    /**
     * Stays -1 until the first flush, so updateFlushFrequency records only the time on that first
     * call.
     */
    private var mLastFlushTime: Long = -1
    private var mFlushCount: Long = 0
    /**
     * Retry delay in ms, which never shrinks while failures continue and is reset to 0 by the
     * first success after a failure.
     */
    private var mTrackEngageRetryAfter: Long = 0
    private var mConfig: CoreConfig? = CorePreference.getInstance().getBeaconConfiguration(mContext)
    /**
     * Read once at construction; the limit getters use this copy, while sendData re-reads the
     * config for every batch.
     */
    private var mDeviceResponse: DeviceResponse? = CorePreference.getInstance().getInitializationConfig(mContext)
    /**
     * waitIntervalToSendData is the flush delay in ms after an enqueue, and uploadDataLimit is
     * both the batch size and the queue depth that forces an immediate flush.
     */
    inner class BeaconMessageHandler(private val waitIntervalToSendData: Int, private val uploadDataLimit: Int, looper: Looper) : Handler(looper) {
        // Counts consecutive failed sends; while it is positive, a full queue does not force a
        // flush, and the backoff retry drives uploads instead.
        private var mFailedRetries = 0
        private var mFlushInterval = waitIntervalToSendData

        override fun handleMessage(msg: Message) {
            try {
                Timber.d("Received a message :: ${msg.what}")
                // Leaving -1 for every message except enqueue keeps both flush branches below from
                // running.
                var queueDepth = -1 // For the flush queue message, ignore the actual queue
                when (msg.what) {
                    ENQUEUE_LOCATION -> {
                        Timber.d("Received a enqueue location request.")
                        // A wrong obj type throws ClassCastException, a RuntimeException, which
                        // the catch below turns into a worker shutdown.
                        val model = msg.obj as SendLocationModelTcp
                        val locationPacket = LocationPacket()
                        locationPacket.locationPacket = LocationTransportModel.fromSendLocationModelTcp(model)
                        // sendData later uses this timestamp to delete the packet taken through
                        // lastLocationPacket.
                        locationPacket.timestamp = System.currentTimeMillis()
                        LocationStorageProvider.getStorageEngine()!!.addRecords(locationPacket)
                        queueDepth = LocationStorageProvider.getStorageEngine()!!.recordsCount
                    }
                    FLUSH_QUEUE -> {
                        Timber.d("Flushing queue due to scheduled or forced flush")
                        updateFlushFrequency()
                        sendData()
                    }

                    EMPTY_QUEUES ->
                        LocationStorageProvider.getStorageEngine()!!.deleteRecordBefore(System.currentTimeMillis())

                    KILL_WORKER -> {
                        Timber.e("Worker received a hard kill. Dumping all events and force-killing. Thread id " + Thread.currentThread().id)
                        // Setting mHandler to null makes isDead true and makes the next runMessage
                        // or scheduleNext start a new thread, and quit drops this looper's pending
                        // messages.
                        synchronized(mHandlerLock) {
                            LocationStorageProvider.getStorageEngine()!!.deleteRecordBefore(System.currentTimeMillis())
                            mHandler = null
                            Looper.myLooper()?.quit()
                        }
                    }
                    else -> Timber.e("Unexpected message received by beacon transport worker: $msg")
                }

                // Example with limit 10: the tenth stored packet triggers sendData at once; with
                // mFailedRetries at 2 it falls to the next branch, where the already pending retry
                // flush keeps another flush from being added.
                if (queueDepth >= uploadDataLimit && mFailedRetries <= 0) {
                    Timber.d("Flushing queue due to bulk upload limit ($queueDepth)")
                    updateFlushFrequency()
                    sendData()
                } else if (queueDepth > 0) {
                    // Schedule a delayed flush unless one is already pending.
                    if (!hasMessages(FLUSH_QUEUE)) {
                        Timber.d("Queue depth $queueDepth - Adding flush in $mFlushInterval")
                        // A negative interval from the sendingFrequency claim turns off the
                        // delayed flush, so only a full queue or scheduleNext sends data.
                        if (mFlushInterval >= 0) {
                            val flushMessage = obtainMessage(FLUSH_QUEUE)
                            flushMessage.arg1 = 1
                            sendMessageDelayed(flushMessage, mFlushInterval.toLong())
                        }
                    }
                }
            } catch (e: RuntimeException) {
                // Log the failure and stop this worker thread.
                Timber.e(e, "Worker threw an unhandled exception")
                // This is the same shutdown as KILL_WORKER except that stored records are kept, so
                // a restarted worker can still send them.
                synchronized(mHandlerLock) {
                    mHandler = null
                    try {
                        Looper.myLooper()?.quit()
                        Timber.e(e, "beacon transport will not process any more analytics messages")
                    } catch (tooLate: Exception) {
                        Timber.e(tooLate, "Could not halt looper")
                    }
                }
            }
        }

        // With more records stored than the limit, the batch is the lastLocationPacket entry plus
        // getRecords(limit - 1); for example, 25 stored with limit 10 sends that entry and 9
        // others.
        private fun sendData() {
            val recordList: List<LocationPacket?>
            var lastRecord: LocationPacket? = null

            if (LocationStorageProvider.getStorageEngine()!!.recordsCount > uploadDataLimit) {
                val records = ArrayList<LocationPacket?>()
                lastRecord = LocationStorageProvider.getStorageEngine()!!.lastLocationPacket
                records.add(lastRecord)
                records.addAll(LocationStorageProvider.getStorageEngine()!!.getRecords(uploadDataLimit - 1))
                recordList = records
            } else {
                recordList = LocationStorageProvider.getStorageEngine()!!.getRecords(uploadDataLimit)
            }

            if (!recordList.isEmpty()) {
                val tcpModelList: MutableList<SendLocationModelTcp> = ArrayList()
                for (model in recordList) {
                    // A null entry or a null locationPacket throws NullPointerException here.
                    tcpModelList.add(model!!.locationPacket?.toSendLocationModelTcp()!!)
                }
                // With no stored initialization config, the batch is abandoned without a retry,
                // and the records stay until a later flush.
                val deviceResponse = CorePreference.getInstance().getInitializationConfig(mContext) ?: return
                val data: String? = LocationHelper.getBeaconPayloadBytes(tcpModelList, deviceResponse.key)
                val content = TcpContent(data,
                    deviceResponse.trackingCode,
                    LocationHelper.SCHEDULER_TYPE_MULTIPLE_LOCATION, (System.currentTimeMillis() / 1000), false)
                proxyEngine.sendTCPContentData(content) { shouldFlush ->
                    if (shouldFlush) {
                        // The batch is deleted by the id of its last entry, and the separately
                        // fetched last packet is also deleted by its timestamp.
                        LocationStorageProvider.getStorageEngine()!!.deleteRecordBeforeId(recordList.last()?._id!!)
                        if (lastRecord != null) {
                            LocationStorageProvider.getStorageEngine()?.deleteRecord(lastRecord.timestamp)
                        }
                        // A success clears the backoff count and delay and drops the pending retry
                        // flush, so the next flush is driven by queue depth again.
                        if (mFailedRetries > 0) {
                            mFailedRetries = 0
                            mTrackEngageRetryAfter = 0
                            removeMessages(FLUSH_QUEUE)
                        }
                        // Each successful callback sends the next batch, so uploading continues
                        // until the store is empty or a send fails.
                        if (LocationStorageProvider.getStorageEngine()!!.recordsCount > 0) { // Records remain, send the next batch
                            sendData()
                        }
                    } else {
                        // Clears pending flushes so that only the backoff retry below stays
                        // queued.
                        removeMessages(FLUSH_QUEUE)

                        // 0 with exp backoff, retry is 1 min, 2 min, 4 min...
                        mTrackEngageRetryAfter = max(2.0.pow(mFailedRetries.toDouble()) * 60000, mTrackEngageRetryAfter.toDouble()).toLong()
                        mTrackEngageRetryAfter = min(mTrackEngageRetryAfter.toDouble(), (10 * 60 * 1000).toDouble()).toLong()

                        // Max is 10 min
                        val retryMessage = obtainMessage(FLUSH_QUEUE)
                        sendMessageDelayed(retryMessage, mTrackEngageRetryAfter)
                        // The count rises after the delay is computed, so the first failure waits
                        // 2^0 minutes.
                        mFailedRetries++
                        Timber.d("Retrying this batch of events in $mTrackEngageRetryAfter ms")
                    }
                }
            }
        }

        // Keeps a running mean of the time between flushes. Example: an average of 20000 over 3
        // flushes and a new interval of 40000 gives (40000 + 60000) / 4 = 25000, using integer
        // division.
        private fun updateFlushFrequency() {
            val now = System.currentTimeMillis()
            val newFlushCount = mFlushCount + 1
            if (mLastFlushTime > 0) {
                val flushInterval = now - mLastFlushTime
                val totalFlushTime = flushInterval + mAveFlushFrequency * mFlushCount
                mAveFlushFrequency = totalFlushTime / newFlushCount
                val seconds = mAveFlushFrequency / 1000
                Timber.d("Average send frequency approximately $seconds seconds.")
            }
            mLastFlushTime = now
            mFlushCount = newFlushCount
        }

    }

    /**
     * Becomes true after KILL_WORKER or an uncaught RuntimeException stops the worker thread.
     */
    val isDead: Boolean
        get() {
            synchronized(mHandlerLock) { return mHandler == null }
        }

    /**
     * Messages that arrive after the worker stopped are not lost, because a new thread is started
     * and receives them.
     */
    fun runMessage(msg: Message) {
        synchronized(mHandlerLock) {
            if (mHandler == null) {
                // The worker thread has stopped; start a new one and hand it the message.
                Timber.d("Dead beacon transport worker dropping a message: " + msg.what)
                mHandler = restartWorkerThread()
                mHandler?.sendMessage(msg)
            } else {
                mHandler?.sendMessage(msg)
            }
        }
    }

    /**
     * Sets off an upload pass (FLUSH_QUEUE) after initialDelay seconds.
     */
    override fun scheduleNext(initialDelay: Int) {
        synchronized(mHandlerLock) {
            if (mHandler == null) mHandler = restartWorkerThread()
            // initialDelay is in seconds and becomes milliseconds here, so 5 gives 5000 ms.
            mHandler?.let { it.sendMessageDelayed(it.obtainMessage(FLUSH_QUEUE), initialDelay * 1000L) }
        }
    }

    /**
     * Every call starts a new background HandlerThread and builds a handler with zero failed
     * retries and limits read again from mDeviceResponse; no earlier thread is stopped here.
     */
    private fun restartWorkerThread(): Handler{
        val thread = HandlerThread(
            "com.evtetro.sdk.beacon.transport" + ".BeaconTransportWorker",
            Process.THREAD_PRIORITY_BACKGROUND
        )
        thread.start()
        return BeaconMessageHandler(getSendingFrequency(), getSendingItemCount(), thread.looper)
    }

    /**
     * Defaults to 10, and a claim named itemCount overrides it, with the last match winning; a
     * null or non-numeric value throws, and the error is swallowed, keeping the value set before
     * the throw.
     */
    private fun getSendingItemCount(): Int{
        var itemCount = 10
        if(mDeviceResponse != null && !mDeviceResponse?.claimSetting.isNullOrEmpty()){
            try {
                mDeviceResponse?.claimSetting?.forEach { claim ->
                    if(claim.claimName == "itemCount")
                        itemCount = claim.claimValue?.toInt()!!
                }
            }catch (e: java.lang.Exception){}
        }
        return itemCount
    }

    /**
     * Defaults to 30000 ms and follows the same override rules as getSendingItemCount, using the
     * sendingFrequency claim.
     */
    private fun getSendingFrequency(): Int{
        var sendingFrequency = 30000
        if(mDeviceResponse != null && !mDeviceResponse?.claimSetting.isNullOrEmpty()){
            try {
                mDeviceResponse?.claimSetting?.forEach { claim ->
                    if(claim.claimName == "sendingFrequency")
                        sendingFrequency = claim.claimValue?.toInt()!!
                }
            }catch (e: java.lang.Exception){}
        }
        return sendingFrequency
    }

    /**
     * Runs after the property initializers above, so mDeviceResponse is already loaded when the
     * new handler reads its limits.
     */
    init {
        mHandler = restartWorkerThread()
        proxyEngine = ServerProxyEngineProvider.getBestProxyEngine(mContext)
    }
}
