package com.evtetro.sdk.intouch.api

import retrofit2.Response

/**
 * Runs the call: Success for a 2xx response, Error with the status otherwise, Error with no code
 * when the call throws.
 */
suspend fun safeApiCall(apiCall: suspend () -> Response<*>): NetworkStatus = try {
    val response = apiCall()
    if (response.isSuccessful) NetworkStatus.Success(response.code()) else NetworkStatus.Error(response.code())
} catch (e: Exception) {
    NetworkStatus.Error(null)
}
