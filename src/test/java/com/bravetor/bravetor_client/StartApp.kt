/*
 * Starts MainActivity through create, start and resume in Robolectric, then prints whether it
 * resumed, its manifest theme's entry name, and every channel the app registered on the messenger.
 * AppTest runs it in a child JVM to read its output.
 */
package com.bravetor.bravetor_client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command: Robolectric, the Android host, launches MainActivity through create, start
 * and resume with the Flutter stand-in, then prints what the app registered. Run it with
 * `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        val activity = controller.get()
        // The theme's resource id comes from the activity's manifest entry and is turned into its
        // entry name.
        val theme = activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource
        val themeName = activity.resources.getResourceEntryName(theme)
        println("MainActivity created, resumed=${activity.isResumed}, theme $themeName")
        activity.flutterEngine!!.dartExecutor.binaryMessenger.channels.forEach { println("channel $it") }
    }
}
