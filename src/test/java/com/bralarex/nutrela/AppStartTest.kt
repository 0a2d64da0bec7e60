/*
 * Boots the app under Robolectric and checks three things: the Application is MainApplication,
 * MainActivity's content view is a TextView naming the React Native component, and startup left
 * unique work under both worker names. The values it observes are also printed.
 */
package com.bralarex.nutrela

import android.widget.TextView

import androidx.work.WorkManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as its launcher does and prints what MainActivity shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsShowsTheReactRootAndEnqueuesBothWorkers() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first child of android.R.id.content is the activity's content view, and the cast
        // fails if that view is not a TextView.
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("MainActivity shows: " + root.text)
        assertEquals("React Native component: PBRIMobile", root.text.toString())

        val workManager = WorkManager.getInstance(app)
        for (name in listOf("LocationServiceStartWorker", "LocationServiceSendDataWorker")) {
            // The returned future is blocked on with get. An empty list means work under that name
            // was never enqueued.
            val infos = workManager.getWorkInfosForUniqueWork(name).get()
            println("$name: " + infos.map { it.state })
            assertFalse(infos.isEmpty())
        }
    }
}
