/*
 * Reports whether a class loads by name, turning ClassNotFoundException into false.
 */
package com.evtetro.sdk.tracking.core.utils

object Utils {
    @JvmStatic
    fun isOnClasspath(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
