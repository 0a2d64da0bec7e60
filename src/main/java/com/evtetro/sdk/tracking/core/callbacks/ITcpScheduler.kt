/*
 * Declares a callback for scheduling the next TCP run, given an initial delay.
 */
package com.evtetro.sdk.tracking.core.callbacks

interface ITcpScheduler {
    fun scheduleNext(initialDelay: Int)
}
