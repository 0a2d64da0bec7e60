package com.evtetro.sdk.tracking.core.model

/**
 * One frame for the TCP link, written as "$type|code|content*"; type is one of
 * LocationHelper.SCHEDULER_TYPE_*.
 */
data class TcpContent(
    var content: String?,
    var code: String?,
    var type: Int,
    var time: Long,
    var flag: Boolean
)
