/*
 * Creates one Worker on the first getWorker call and returns that instance afterwards, ignoring
 * later contexts.
 */
package com.evtetro.sdk.tracking.transport

import android.content.Context

class LocationTransportManager {
    companion object {
        private var mWorker: Worker? = null

        @JvmStatic
        fun getWorker(context: Context): Worker {
            if (mWorker == null) mWorker = Worker(context)
            return mWorker!!
        }
    }

}
