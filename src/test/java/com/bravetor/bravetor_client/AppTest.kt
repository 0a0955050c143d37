/*
 * Drives MainActivity through AppHost to check start-up wiring, hardware-key interception, mouse
 * handling and release on destroy. Keys go to the window callback, which the app replaces with
 * ImeKeyWindowCallback. Toggles reach Dart as onImeToggle only once the main looper runs, so tests
 * idle before counting sent calls. Timing follows the looper clock: presses are spaced 300 ms
 * apart, and idle stretches a held key. One test starts the app in a child JVM to read the order
 * of its bravetor_client_rust log lines.
 */
package com.bravetor.bravetor_client

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Start, hardware keys, mouse input and teardown. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Dart turns key interception on and off through this channel's setSessionActive.
     */
    private val ime = "com.bravetor/ime_shortcut"

    /**
     * Stamps the event with the current uptime and dispatches it straight to the window callback,
     * so it goes through whatever interceptor the app installed. Returns whether the event was
     * consumed.
     */
    private fun AppHost.key(action: Int, code: Int, meta: Int = 0, scan: Int = 0, repeat: Int = 0): Boolean {
        val now = SystemClock.uptimeMillis()
        val event = KeyEvent(now, now, action, code, repeat, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, scan)
        return activity.window.callback.dispatchKeyEvent(event)
    }

    /**
     * Returns the down event's result and ignores the up's. Both carry the same uptime, so a press
     * is a zero-length tap.
     */
    private fun AppHost.press(code: Int, meta: Int = 0, scan: Int = 0): Boolean =
        key(KeyEvent.ACTION_DOWN, code, meta, scan).also { key(KeyEvent.ACTION_UP, code, meta, scan) }

    /**
     * Keys are only intercepted after Dart marks the session active, as
     * inactiveSessionPassesEveryKey shows.
     */
    private fun activeHost() = AppHost().also { it.dart.call(ime, "setSessionActive", mapOf("active" to true)) }

    @Test
    fun startWiresPluginsBridgeChannelsAndInterceptor() {
        val host = AppHost()
        assertEquals(
            setOf(
                "bravetor/video_texture", "com.bravetor/ime_shortcut", "com.bravetor/dex",
                "bravetor/network_path_query", "bravetor/network_path", "bravetor/ime_inset",
                "bravetor/web_auth", "bravetor/storekit",
            ),
            host.dart.channels,
        )
        val video = host.field<VideoTexturePlugin>("videoPlugin")
        assertNotNull(host.field<AudioPlayerPlugin>("audioPlugin"))
        assertNotNull(host.field<NativeMediaBridge>("mediaBridge"))
        assertNotNull(video.onFrameRendered)
        assertNotNull(video.onNeedsKeyframe)
        assertTrue(ReflectionHelpers.getStaticField<Boolean>(NativeMediaBridge::class.java, "libraryLoaded"))
        assertTrue(host.activity.window.callback is ImeKeyWindowCallback)
    }

    @Test
    fun startCommandShowsTheNativeSideGettingTheFilesDirThenTheBridge() {
        // Runs StartApp in a child JVM with this JVM's classpath and library path. Its merged
        // stdout and stderr can then be read line by line in order.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.createActivityContexts=true",
            "org.junit.runner.JUnitCore", StartApp::class.java.name,
        ).redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        assertEquals(0, process.waitFor())
        val storage = lines.indexOfFirst { "bravetor_client_rust: storage dir /" in it && it.endsWith("/files") }
        val bridge = lines.indexOfFirst { "bravetor_client_rust: bridge registered" in it }
        // storage in 0 until bridge holds only when both lines exist and the files-dir line comes
        // first. A missing line gives -1, which leaves the range empty or excludes storage. The
        // whole output is the failure message.
        assertTrue(lines.joinToString("\n"), storage in 0 until bridge)
    }

    @Test
    fun imeShortcutTogglesDartWhileSessionActive() {
        val host = activeHost()
        assertTrue(host.key(KeyEvent.ACTION_DOWN, 204))
        assertTrue(host.key(KeyEvent.ACTION_UP, 204))
        host.idle()
        assertEquals(1, host.sent("onImeToggle"))
    }

    @Test
    fun everyShortcutKeyIsConsumedAndTogglesOncePerPress() {
        val host = activeHost()
        val codes = listOf(95, 204, 211, 212, 213, 214, 215, 218, 230, 231)
        for (code in codes) {
            assertTrue("key $code", host.press(code))
            // A 300 ms gap keeps each press outside the debounce, which catches a press 100 ms
            // after a toggle (see togglesAreDebouncedAndARepeatDeliveryIsIgnored).
            host.idle(300)
        }
        for (scan in listOf(122, 123, 144, 145)) {
            // With KEYCODE_UNKNOWN, these presses can only be matched by their scan code.
            assertTrue("scan $scan", host.press(KeyEvent.KEYCODE_UNKNOWN, scan = scan))
            host.idle(300)
        }
        assertTrue(host.press(KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON))
        host.idle(300)
        // Auto-repeat is consumed without toggling; combinations and plain keys pass.
        assertTrue(host.key(KeyEvent.ACTION_DOWN, 204, repeat = 1))
        assertFalse(host.press(KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON or KeyEvent.META_CTRL_ON))
        assertFalse(host.press(KeyEvent.KEYCODE_SPACE))
        host.idle(300)
        // 10 key codes + 4 scan codes + Shift+Space = 15. The auto-repeat, Ctrl+Shift+Space and
        // plain Space add none.
        assertEquals(codes.size + 4 + 1, host.sent("onImeToggle"))
    }

    @Test
    fun rightAltTogglesOnlyOnAShortLoneTapAndAlwaysPasses() {
        val host = activeHost()
        // Right Alt is never consumed, since both events return false, yet a 500 ms lone tap still
        // toggles once the up event arrives.
        assertFalse(host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT))
        host.idle(500)
        assertFalse(host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT))
        host.idle(300)
        assertEquals(1, host.sent("onImeToggle"))

        // A 501 ms hold, and then a tap with A pressed in between, both fail to toggle, so the
        // count stays at 1.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT)
        host.idle(501)
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT)
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT)
        host.press(KeyEvent.KEYCODE_A)
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT)
        host.idle(300)
        assertEquals(1, host.sent("onImeToggle"))
    }

    @Test
    fun togglesAreDebouncedAndARepeatDeliveryIsIgnored() {
        val host = activeHost()
        host.press(204)
        host.idle(100)
        // Coming 100 ms after the first toggle, this press falls inside the debounce and sends
        // nothing.
        host.press(95)
        host.idle(300)
        assertEquals(1, host.sent("onImeToggle"))

        val now = SystemClock.uptimeMillis()
        // The same KeyEvent instance is dispatched twice, 300 ms apart. Both deliveries are
        // consumed, but only the first toggles, for a total of 2 with the earlier one.
        val event = KeyEvent(now, now, KeyEvent.ACTION_DOWN, 218, 0)
        assertTrue(host.activity.window.callback.dispatchKeyEvent(event))
        host.idle(300)
        assertTrue(host.activity.window.callback.dispatchKeyEvent(event))
        host.idle(300)
        assertEquals(2, host.sent("onImeToggle"))
    }

    @Test
    fun inactiveSessionPassesEveryKey() {
        val host = AppHost()
        assertFalse(host.press(204))
        host.dart.call(ime, "setSessionActive", mapOf("active" to true))
        // Without an active argument the session turns inactive again, so a missing flag counts as
        // false.
        host.dart.call(ime, "setSessionActive")
        assertFalse(host.press(204))
        host.idle(300)
        assertEquals(0, host.sent("onImeToggle"))
        // Methods the channel does not know answer notImplemented.
        assertTrue(host.dart.call(ime, "other").notImplemented)
    }

    @Test
    fun keyInterceptorForwardsOtherEventsAndIsRestoredOnDestroy() {
        val host = AppHost()
        val callback = host.activity.window.callback
        assertTrue(callback is ImeKeyWindowCallback)
        // Mouse back and a secondary mouse press pass through the interceptor to the activity,
        // which consumes them.
        assertTrue(callback.dispatchKeyEvent(mouseBack(KeyEvent.ACTION_DOWN)))
        assertTrue(callback.dispatchGenericMotionEvent(mousePress(MotionEvent.BUTTON_SECONDARY)))
        // On destroy the activity must put itself back as the window callback, removing the
        // interceptor.
        host.controller.pause().stop().destroy()
        assertSame(host.activity, host.activity.window.callback)
    }

    @Test
    fun mouseBackIsSwallowedAndSecondaryPressReportedConsumed() {
        val host = AppHost()
        // Mouse back is consumed on both down and up, and the activity does not finish.
        assertTrue(host.activity.dispatchKeyEvent(mouseBack(KeyEvent.ACTION_DOWN)))
        assertTrue(host.activity.dispatchKeyEvent(mouseBack(KeyEvent.ACTION_UP)))
        assertFalse(host.activity.isFinishing)
        assertTrue(host.activity.dispatchGenericMotionEvent(mousePress(MotionEvent.BUTTON_SECONDARY)))
        // Only the secondary button is claimed. A primary press returns false and keeps its normal
        // handling.
        assertFalse(host.activity.dispatchGenericMotionEvent(mousePress(MotionEvent.BUTTON_PRIMARY)))
    }

    @Test
    fun teardownRestoresAndReleasesEverything() {
        val host = AppHost()
        // Sets up a network callback, a texture producer and audio state, so destroy has each of
        // them to release.
        host.dart.listen("bravetor/network_path")
        host.dart.call("bravetor/video_texture", "createTexture")
        host.field<NativeMediaBridge>("mediaBridge").onAudioStart()
        val cm = host.connectivity
        assertEquals(1, shadowOf(cm).networkCallbacks.size)

        host.controller.pause().stop().destroy()
        assertSame(host.activity, host.activity.window.callback)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // Teardown must release every producer, and release removes it from the renderer's map.
        assertTrue(host.activity.flutterEngine!!.renderer.producers.isEmpty())
        assertNull(ReflectionHelpers.getField<Any?>(host.field<AudioPlayerPlugin>("audioPlugin"), "track"))
    }

    private fun mouseBack(action: Int) =
        KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_MOUSE)

    private fun mousePress(button: Int): MotionEvent =
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_PRESS, 10f, 10f, 0).apply {
            source = InputDevice.SOURCE_MOUSE
            actionButton = button
            buttonState = button
        }
}
