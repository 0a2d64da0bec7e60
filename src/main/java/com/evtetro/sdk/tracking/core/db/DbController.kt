/*
 * Sends tracking records to a server and removes each one from the storage engine once the server
 * acknowledges it. Records go either as framed text over one shared TCP socket or as HTTP calls.
 * postData picks the transport from a preference flag, and both paths end by asking the storage
 * engine to schedule again. The socket and its two streams are object-wide state that reconnection
 * closes and replaces.
 */
package com.evtetro.sdk.tracking.core.db

import android.annotation.SuppressLint
import android.content.Context

import com.evtetro.sdk.intouch.api.NetworkStatus
import com.evtetro.sdk.intouch.api.RetrofitApiClient
import com.evtetro.sdk.intouch.api.safeApiCall
import com.evtetro.sdk.tracking.core.AppExecutors
import com.evtetro.sdk.tracking.core.db.vo.Records
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.core.utils.LogsUtils
import com.evtetro.sdk.tracking.utils.ServerConfig

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object DbController {

    private const val isTraceOn: Boolean = false
    private var client: Socket? = null
    private var mInFromServer: InputStream? = null
    private var mOutToServer: OutputStream? = null

    private fun debug(msg: String) {
        LogsUtils.d(msg)
    }


    /**
     * The transport is read from CorePreference on every call, so changing the flag takes effect
     * with the next batch.
     */
    fun postData(context: Context, records: List<Records>){
      if (CorePreference.getInstance().isHttpProxyEnable(context)){
          postTrackingDataUsingHttp(context, records)
      } else {
          postTrackingData(records)
      }
    }

    /**
     * Records are sent one at a time over the same socket, and each waits for its reply byte
     * before the next is sent. Exceptions are caught per record, so a failure moves the loop on to
     * the next record.
     */
    @SuppressLint("TimberArgCount")
    private fun postTrackingData(records: List<Records>) {
        for (record in records) {
            try {
                // Reconnects when there is no socket or the previous one is closed, including a
                // socket left closed by a failed attempt in resetConnectAndSendData.
                if (client == null || !client!!.isConnected || client!!.isClosed) {
                    client = Socket(ServerConfig.getServerIp(), ServerConfig.getServerPort())
                    client!!.keepAlive = ServerConfig.isKeepAlive
                    client!!.soTimeout = ServerConfig.soTimeOut
                }
                if (client != null) {
                    // The raw streams are kept in fields so closeConnection can close them. The
                    // Data wrappers are left unclosed, because closing a socket stream closes the
                    // socket.
                    mOutToServer = client!!.getOutputStream()
                    val out = DataOutputStream(
                        mOutToServer
                    )
                    mInFromServer = client!!.getInputStream()
                    val `in` = DataInputStream(
                        mInFromServer
                    )
                    // "$0" is literal text, not a template, so uniqueId "A1" with content "xyz"
                    // goes out as $0|A1|xyz*.
                    val s = "$0|" + record.uniqueId + "|" + record.content + "*"
                    LogsUtils.d(s)
                    out.write(s.toByteArray())
                    // the server answers a single byte, 1 meaning the record was accepted
                    val rsp: Int = `in`.read()
                    LogsUtils.d("Scheduler$rsp")
                    // read() returns -1 at end of stream, so a closed server side also takes the
                    // else branch. A rejected record is not deleted and is not resent in this
                    // pass.
                    if (rsp == 1) {
                        debug("Scheduler Data Sent:- + $s + | Rsp: + rsp")
                        deleteRecords(record.timeStamp)
                    } else {
                        debug("Scheduler Data Sent fail:- + $s + | Rsp: + $rsp")
                        resetConnectAndSendData()
                    }
                }
            }catch (e: UnknownHostException) {
                debug("Scheduler handle UnknownHostException")
            } catch (e: SocketException) {
                debug("Scheduler handle connection lose.")
                resetConnectAndSendData()
            } catch (e: IOException) {
                debug("Scheduler handle connection lose(IOException).")
                resetConnectAndSendData()
            } catch (e: java.lang.Exception) {
                debug("Scheduler handle connection lose." + e.message)
            }
        }
        // Runs after every record has been tried, whatever the outcomes.
        LocationStorageProvider.getStorageEngine().schedule(0)
    }

    @SuppressLint("CheckResult")
    private fun postTrackingDataUsingHttp(context: Context, records: List<Records>) {
        for (record in records) {
            try {
                CoroutineScope(Dispatchers.IO).launch {
                    val result = safeApiCall {
                        RetrofitApiClient.getOAuthApiClient().sendBeaconToInTouch(CorePreference.getInstance().getHttpUrl(context), record.uniqueId, record.content)
                    }
                    when (result) {
                        is NetworkStatus.Success -> {
                            // Only a 202 status deletes the record, whether safeApiCall reports it
                            // as Success or Error. Any other code leaves the record stored.
                            if (result.code != null && result.code == 202) {
                                LocationStorageProvider.getStorageEngine().deleteRecord(record.timeStamp)
                            }
                        }

                        is NetworkStatus.Error -> {
                            if (result.code != null && result.code == 202) {
                                LocationStorageProvider.getStorageEngine().deleteRecord(record.timeStamp)
                            }
                        }
                    }
                }


            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        LocationStorageProvider.getStorageEngine().schedule(15)
    }

    private fun deleteRecords(timeStamp: Long) {
        // Deletion runs on the networkIO executor, so it may finish after the loop has moved on to
        // later records.
        AppExecutors.getInstance().networkIO()
            .execute {
                LogsUtils.d("inside Delete")
                LocationStorageProvider.getStorageEngine().deleteRecord(timeStamp)
            }
    }

    /**
     * Only replaces the socket; the record that failed is not resent. If the new Socket throws,
     * client keeps the old closed one.
     */
    private fun resetConnectAndSendData() {
        try {
            closeConnection()
            client = Socket(ServerConfig.getServerIp(), ServerConfig.getServerPort())
            client!!.keepAlive = ServerConfig.isKeepAlive
            client!!.soTimeout = ServerConfig.soTimeOut
            debug("Re-connected to " + client!!.remoteSocketAddress)
        } catch (e: UnknownHostException) {
            debug("UnknownHostException")
        } catch (e: java.lang.Exception) {
            debug("handle connection lose." + e.message)
        }
    }

    private fun closeConnection() {
        // Null fields are skipped. The stream fields are not cleared, so they point at closed
        // streams until the next send replaces them.
        try {
            mInFromServer?.close()
            mOutToServer?.close()
            client?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


}
