package com.evtetro.sdk.tracking.utils

object ServerConfig {
    const val isKeepAlive: Boolean = true
    /**
     * Socket timeout in milliseconds: 60000 ms is 60 seconds.
     */
    const val soTimeOut: Int = 60000

    /**
     * System properties that point the SDK at another tracking server, such as one on this machine.
     */
    const val HOST_PROPERTY = "tracking.server.host"
    const val PORT_PROPERTY = "tracking.server.port"

    @JvmStatic
    fun getServerIp(): String {
        return System.getProperty(HOST_PROPERTY, "iotlistener.evtetro.com")!!
    }

    @JvmStatic
    fun getServerPort(): Int = Integer.getInteger(PORT_PROPERTY, 4016)
}
