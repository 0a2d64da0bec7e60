package com.evtetro.sdk.tracking.utils

object ServerConfig {
    const val isKeepAlive: Boolean = true
    /**
     * Socket timeout in milliseconds: 60000 ms is 60 seconds.
     */
    const val soTimeOut: Int = 60000

    @JvmStatic
    fun getServerIp(): String {
        return "iotlistener.evtetro.com"
    }

    @JvmStatic
    fun getServerPort(): Int = 4016
}
