package com.evtetro.sdk.tracking.core.model.createdevice

/**
 * The initialization config: the payload key, the tracking code and the transport's claims
 * (itemCount, sendingFrequency).
 */
class DeviceResponse {
    var key: String = ""
    var trackingCode: String? = null
    var claimSetting: List<ClaimSetting>? = null

    class ClaimSetting {
        var claimName: String? = null
        var claimValue: String? = null
    }
}
