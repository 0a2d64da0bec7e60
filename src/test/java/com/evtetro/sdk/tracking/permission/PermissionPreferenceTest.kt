/*
 * Checks under Robolectric that PermissionPreference reports both first-time flags as true at the
 * start, and that storing false for one flag leaves the other true.
 */
package com.evtetro.sdk.tracking.permission

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionPreferenceTest {
    @Test
    fun bothFlagsReadFirstTimeUntilEachIsStoredAsFalse() {
        val context = RuntimeEnvironment.getApplication()
        // Sets the private static sharedPref field to null by reflection before getInstance, so
        // the test does not reuse a value left from an earlier test. Renaming that field breaks
        // this line.
        PermissionPreference::class.java.getDeclaredField("sharedPref").apply { isAccessible = true }.set(null, null)
        val preference = PermissionPreference.getInstance()
        assertTrue(preference.isFirstTimeAsking(context))
        assertTrue(preference.isFirstTimeTracking(context))
        preference.firstTimeAsking(context, false)
        assertFalse(preference.isFirstTimeAsking(context))
        assertTrue(preference.isFirstTimeTracking(context))
        preference.firstTimeTracking(context, false)
        assertFalse(preference.isFirstTimeTracking(context))
    }
}
