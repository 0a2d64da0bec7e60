/*
 * Wraps one LocationTransportModel sample with a row id and a timestamp of its own.
 */
package com.evtetro.sdk.tracking.core.db.vo

class LocationPacket {
    var _id: Long = 0
    var timestamp: Long = 0
    var locationPacket: LocationTransportModel? = null
}
