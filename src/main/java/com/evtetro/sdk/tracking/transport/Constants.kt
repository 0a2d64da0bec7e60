/*
 * Holds the integer message codes that Worker's handler matches against msg.what to choose an
 * action.
 */
package com.evtetro.sdk.tracking.transport

object Constants {
    const val ENQUEUE_LOCATION = 0
    const val FLUSH_QUEUE = 2
    const val KILL_WORKER = 5
    const val EMPTY_QUEUES = 6
    const val CLEAR_ANONYMOUS_UPDATES = 7
    const val REWRITE_EVENT_PROPERTIES = 8
    const val REMOVE_RESIDUAL_IMAGE_FILES = 9
}
