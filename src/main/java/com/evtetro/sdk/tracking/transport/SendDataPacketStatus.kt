package com.evtetro.sdk.tracking.transport

/**
 * Told whether the server accepted a packet.
 */
fun interface SendDataPacketStatus {
    fun getStatusOfPacketData(status: Boolean)
}
