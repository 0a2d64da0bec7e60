package com.evtetro.sdk.intouch.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface InTouchApi {
    /**
     * Posts one encoded payload with its tracking code to the InTouch URL; 202 means accepted.
     */
    @FormUrlEncoded
    @POST
    suspend fun sendBeaconToInTouch(
        @Url url: String,
        @Field("code") code: String?,
        @Field("content") content: String?
    ): Response<ResponseBody>
}
