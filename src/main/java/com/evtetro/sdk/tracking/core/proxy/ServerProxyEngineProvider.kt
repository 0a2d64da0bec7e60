/*
 * Lazily creates one shared ProxyEngine and picks the HTTP or TCP engine from CorePreference on
 * the first call.
 */
package com.evtetro.sdk.tracking.core.proxy

import android.content.Context

import com.evtetro.sdk.tracking.core.utils.CorePreference

object ServerProxyEngineProvider {
    private var instance: ProxyEngine? = null
    @JvmStatic
    fun getBestProxyEngine(context: Context): ProxyEngine {
        // The preference is read only when nothing is cached, so later changes to it do not switch
        // the cached engine, and the cached engine keeps the context from the first call.
        if (instance == null)
            instance= if (CorePreference.getInstance().isHttpProxyEnable(context))
                ServerEngineProxy<HttpProxyEngineImpl>(HttpProxyEngineImpl(context))
            else
                ServerEngineProxy<TcpProxyEngineImpl>(TcpProxyEngineImpl(context))
        return instance!!
    }
}
