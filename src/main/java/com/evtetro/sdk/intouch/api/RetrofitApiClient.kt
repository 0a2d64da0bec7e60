package com.evtetro.sdk.intouch.api

import retrofit2.Retrofit

object RetrofitApiClient {
    // Every call names its full URL, so the base URL is never reached.
    private val apiClient: InTouchApi by lazy {
        Retrofit.Builder().baseUrl("http://localhost/").build().create(InTouchApi::class.java)
    }

    @JvmStatic
    fun getOAuthApiClient(): InTouchApi = apiClient
}
