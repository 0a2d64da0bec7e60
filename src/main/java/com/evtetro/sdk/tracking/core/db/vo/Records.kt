package com.evtetro.sdk.tracking.core.db.vo

/**
 * A stored record as DbController posts it: the tracking code, the encoded payload and the
 * timestamp it was stored under.
 */
data class Records(var uniqueId: String?, var content: String?, var timeStamp: Long)
