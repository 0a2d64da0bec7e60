package com.evtetro.sdk.intouch.api

/**
 * The outcome of an InTouch call; code is the HTTP status, null when no response came.
 */
sealed class NetworkStatus {
    data class Success(val code: Int?) : NetworkStatus()
    data class Error(val code: Int?) : NetworkStatus()
}
