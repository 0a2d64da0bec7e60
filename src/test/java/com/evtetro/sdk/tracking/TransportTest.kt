/*
 * Exercises the SDK's sending paths against a local BeaconServer. These cover live fixes and
 * heartbeats through the proxy engine over TCP or HTTP, and the batching, retries and queue
 * messages of the LocationTransportManager worker. They also cover the offline upload worker and
 * DbController's posting of stored records. The server records frames as strings of the form
 * type|code|json, and batches are type-3 frames whose JSON is an array of packets. Tests set state
 * through configure, the stored-record table and ShadowSystemClock, and they wait on results with
 * await because sending happens off the test thread.
 */
package com.evtetro.sdk.tracking

import android.net.ConnectivityManager
import android.os.Message

import beacon.BeaconServer

import com.evtetro.sdk.tracking.SdkTestSupport.TRACKING_CODE
import com.evtetro.sdk.tracking.SdkTestSupport.await
import com.evtetro.sdk.tracking.SdkTestSupport.configure
import com.evtetro.sdk.tracking.SdkTestSupport.fix
import com.evtetro.sdk.tracking.core.db.DbController
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider
import com.evtetro.sdk.tracking.core.db.vo.LocationPacket
import com.evtetro.sdk.tracking.core.db.vo.LocationTransportModel
import com.evtetro.sdk.tracking.core.db.vo.Records
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp
import com.evtetro.sdk.tracking.core.proxy.ServerProxyEngineProvider
import com.evtetro.sdk.tracking.transport.Constants
import com.evtetro.sdk.tracking.transport.LocationTransportManager
import com.evtetro.sdk.tracking.utils.LocationHelper
import com.google.gson.Gson

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BeaconServer
    private val storage get() = LocationStorageProvider.getStorageEngine()

    @Before
    fun setUp() {
        server = SdkTestSupport.freshSdk(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun sendFix() = ServerProxyEngineProvider.getBestProxyEngine(app)
        .sendData(1_700_000_000_123L, fix(), null, 7, null, null, null, null, 0, null, 1, 1, null, true, null)

    private fun frames(type: String) = server.received.filter { it.startsWith("$type|") }

    /** The latitudes of each batch (type-3 frame) the server got. */
    private fun batches() = frames("3").map { frame ->
        Gson().fromJson(frame.split("|", limit = 3)[2], Array<SendLocationModelTcp>::class.java).map { it.latitude }
    }

    /**
     * Hands a message with the given what code and packet straight to the worker's runMessage.
     */
    private fun message(what: Int, packet: SendLocationModelTcp? = null) =
        LocationTransportManager.getWorker(app).runMessage(Message().apply { this.what = what; obj = packet })

    /**
     * Rows get timestamps 1000, 1001 and so on in argument order, each with an empty tracking
     * code.
     */
    private fun store(vararg latitudes: Double) = latitudes.forEachIndexed { i, latitude ->
        storage.addRecords(LocationPacket().apply {
            timestamp = 1000L + i
            locationPacket = LocationTransportModel("", fix(latitude), 0)
        })
    }

    @Test
    fun liveFixOverTcpArrivesDecodedAsTypeZeroFrame() {
        configure(app)
        sendFix()
        await("fix received") { frames("0").isNotEmpty() }
        // The frame's middle field is the tracking code written by configure.
        val (_, code, json) = frames("0")[0].split("|", limit = 3)
        assertEquals(TRACKING_CODE, code)
        val packet = Gson().fromJson(json, SendLocationModelTcp::class.java)
        assertEquals(28.61, packet.latitude, 1e-9)
        assertEquals(1_700_000_000L, packet.timestamp)
        // A fix the server accepts is not kept in storage.
        assertEquals(0, storage.recordsCount)
    }

    @Test
    fun refusedFixIsStoredThenFlushedAfterSendingFrequency() {
        // The sendingFrequency of 1000 is matched by advancing the clock one second. Until then,
        // the refused fix waits in storage.
        configure(app, claims = "[{\"claimName\":\"sendingFrequency\",\"claimValue\":\"1000\"}]")
        server.accepting = false
        sendFix()
        await("fix stored") { storage.recordsCount == 1 }
        server.accepting = true
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        await("batch sent and deleted") { batches() == listOf(listOf(28.61)) && storage.recordsCount == 0 }
    }

    @Test
    fun liveFixOverHttpIsPostedAndAnythingBut202IsAConnectionLoss() {
        configure(app, httpUrl = "http://127.0.0.1:${server.httpPort()}/intouch")
        val engine = ServerProxyEngineProvider.getBestProxyEngine(app)
        engine.sendHeartBeat()
        sendFix()
        await("fix posted") { server.received.isNotEmpty() }
        // Using single() also shows that the heartbeat sent before the fix produced nothing over
        // HTTP.
        assertTrue(server.received.single().startsWith("http|$TRACKING_CODE|{"))

        // The observer is marked connected first, so that the change to disconnected can be seen
        // when the server refuses.
        InTouchConnectionObserver.getInstance().onConnectionStateChange(true)
        server.accepting = false
        sendFix()
        await("connection lost") { InTouchConnectionObserver.getInstance().isConnected == false }
    }

    @Test
    fun engineIsPickedOnceFromTheHttpPreference() {
        configure(app, httpUrl = "http://127.0.0.1:${server.httpPort()}/")
        val engine = ServerProxyEngineProvider.getBestProxyEngine(app)
        configure(app)
        // The engine chosen with the HTTP URL is returned again after the preference is cleared,
        // so the choice is made only once. Its heartbeat sends nothing.
        assertSame(engine, ServerProxyEngineProvider.getBestProxyEngine(app))
        engine.sendHeartBeat()
        Thread.sleep(300)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun heartbeatOverTcpIsATypeFourFrameWithoutAFix() {
        configure(app)
        SdkTestSupport.battery(app)
        ServerProxyEngineProvider.getBestProxyEngine(app).sendHeartBeat()
        await("heartbeat received") { frames("4").isNotEmpty() }
        val packet = Gson().fromJson(frames("4")[0].split("|", limit = 3)[2], SendLocationModelTcp::class.java)
        assertEquals(0.0, packet.latitude, 0.0)
        // 80 is battery()'s default level. A heartbeat carries no fix, so latitude stays 0.
        assertEquals(80, packet.internalBatteryLevel)
    }

    @Test
    fun workerFlushesAtItemCountWithoutWaiting() {
        // With itemCount 2 and sendingFrequency -1, the first packet is only stored, and no batch
        // goes out until the second packet arrives.
        configure(app, claims = "[{\"claimName\":\"itemCount\",\"claimValue\":\"2\"},{\"claimName\":\"sendingFrequency\",\"claimValue\":\"-1\"}]")
        message(Constants.ENQUEUE_LOCATION, SdkTestSupport.packet(1.0))
        await("first stored") { storage.recordsCount == 1 }
        assertTrue(batches().isEmpty())
        message(Constants.ENQUEUE_LOCATION, SdkTestSupport.packet(2.0))
        await("both sent and deleted") { batches() == listOf(listOf(1.0, 2.0)) && storage.recordsCount == 0 }
    }

    @Test
    fun workerSendsTheNewestFirstWhenTheBacklogExceedsABatchAndDrains() {
        configure(app, claims = "[{\"claimName\":\"itemCount\",\"claimValue\":\"2\"}]")
        store(1.0, 2.0, 3.0)
        message(Constants.FLUSH_QUEUE)
        await("drained") { storage.recordsCount == 0 && batches().size == 2 }
        // With three rows stored and batches of two, the first batch holds the newest row, 3.0,
        // followed by the oldest, 1.0. The remaining 2.0 goes out in a second batch.
        assertEquals(listOf(listOf(3.0, 1.0), listOf(2.0)), batches())
    }

    @Test
    fun refusedBatchIsKeptAndRetriedAfterOneThenTwoMinutes() {
        configure(app)
        server.accepting = false
        store(1.0)
        message(Constants.FLUSH_QUEUE)
        await("first try refused") { server.received.isEmpty() && storage.recordsCount == 1 }
        Thread.sleep(300)
        // The retry after one minute is still refused. Acceptance is then turned on, yet 119 more
        // seconds leave the row stored, so the next retry comes two minutes after the previous
        // one. The final second lets that retry through. The sleeps give the worker thread time to
        // act on each clock change.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        Thread.sleep(300)
        server.accepting = true
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119))
        Thread.sleep(300)
        assertEquals(1, storage.recordsCount)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        await("retry accepted") { storage.recordsCount == 0 && batches() == listOf(listOf(1.0)) }
    }

    @Test
    fun batchOverHttpWhileOfflineIsRetriedAfterAMinute() {
        configure(app, httpUrl = "http://127.0.0.1:${server.httpPort()}/intouch")
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = shadowOf(manager)
        val online = manager.activeNetworkInfo
        // With no active network, the HTTP batch is not sent. Restoring the saved network and
        // advancing one minute lets the retry post the batch and delete the row.
        network.setActiveNetworkInfo(null)
        store(1.0)
        message(Constants.FLUSH_QUEUE)
        Thread.sleep(300)
        network.setActiveNetworkInfo(online)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        await("retried and deleted") { storage.recordsCount == 0 && server.received.size == 1 }
    }

    @Test
    fun emptyQueuesDeletesAndAKilledWorkerRestartsOnTheNextMessage() {
        configure(app)
        store(1.0, 2.0)
        message(Constants.EMPTY_QUEUES)
        await("emptied") { storage.recordsCount == 0 }
        val worker = LocationTransportManager.getWorker(app)
        // KILL_WORKER ends the worker. The next ENQUEUE_LOCATION brings the same worker object
        // back to life and stores the packet.
        message(Constants.KILL_WORKER)
        await("worker dead") { worker.isDead }
        message(Constants.ENQUEUE_LOCATION, SdkTestSupport.packet())
        await("restarted and stored") { !worker.isDead && storage.recordsCount == 1 }
    }

    @Test
    fun offlineUploadFlushesStoredRecordsAndSchedulesAFollowUp() {
        configure(app)
        store(5.0)
        SdkTestSupport.runWorker(app, LocationServiceSendDataWorker::class.java)
        await("flushed") { storage.recordsCount == 0 && batches() == listOf(listOf(5.0)) }
        // The upload worker enqueues unique work under its own class name for the next pass,
        // tagged with its TAG.
        val followUps = androidx.work.WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("LocationServiceSendDataWorker").get()
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, followUps.single().state)
        assertTrue(LocationServiceSendDataWorker.TAG in followUps.single().tags)
    }

    @Test
    fun storedRecordsPostedOverTcpAreKeptWhenRefusedAndThenSentWithTheNextPass() {
        configure(app)
        val payload = LocationHelper.getBeaconPayloadBytes(SdkTestSupport.packet(), SdkTestSupport.KEY)
        store(1.0, 2.0)
        server.accepting = false
        // While the server refuses, the posted record is not sent and both stored rows stay. Once
        // the server accepts, the record arrives as a type-0 frame, and the following pass sends
        // the stored rows as a batch.
        DbController.postData(app, listOf(Records(TRACKING_CODE, payload, 1000L)))
        Thread.sleep(500)
        assertEquals(2, storage.recordsCount)
        server.accepting = true
        DbController.postData(app, listOf(Records(TRACKING_CODE, payload, 1000L)))
        await("record posted, then the rest sent by the next pass") {
            frames("0").size == 1 && storage.recordsCount == 0 && batches().isNotEmpty()
        }
    }

    @Test
    fun storedRecordPostedOverHttpIsDeletedOn202() {
        configure(app, httpUrl = "http://127.0.0.1:${server.httpPort()}/intouch")
        val payload = LocationHelper.getBeaconPayloadBytes(SdkTestSupport.packet(), SdkTestSupport.KEY)
        store(1.0, 2.0)
        // The stored rows have timestamps 1000 and 1001, matching the two records. Only the record
        // with a real payload is accepted, so row 1000 is deleted and row 1001 stays.
        DbController.postData(app, listOf(Records(TRACKING_CODE, payload, 1000L), Records(TRACKING_CODE, "not-hex", 1001L)))
        await("accepted record deleted") { storage.recordsCount == 1 }
        assertEquals(1001L, storage.getRecords(10).single().timestamp)
    }

    @Test
    fun offlineStoreMarksTheConnectionLostAndStoresThePacket() {
        InTouchConnectionObserver.getInstance().onConnectionStateChange(true)
        // addToDb marks the connection lost before it returns, while the stored row appears only
        // later.
        LocationHelper.addToDb(SdkTestSupport.packet())
        assertFalse(InTouchConnectionObserver.getInstance().isConnected!!)
        await("stored") { storage.recordsCount == 1 }
    }
}
