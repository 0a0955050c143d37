/*
 * Checks MainActivity's method and event channels from the Dart side through AppHost's messenger:
 * desktop mode and cursor, network path query and stream, the keyboard inset stream, web sign-in,
 * and the storekit channel. Robolectric shadows supply the device state. Network capabilities are
 * set on the shadow ConnectivityManager, dispatched WindowInsets model the keyboard, and lifecycle
 * calls on the controller model a return from the browser. Each stream records into the list that
 * listen returns, and the test compares that list after the main looper runs.
 */
package com.bravetor.bravetor_client

import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Insets
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.PointerIcon
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Desktop mode, network path, keyboard inset, OAuth, links and version. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val dex = "com.bravetor/dex"
    private val auth = "bravetor/web_auth"

    @Test
    fun desktopModeChannel() {
        val host = AppHost()
        assertEquals(false, host.dart.call(dex, "isDesktopMode").value)
        host.dart.call(dex, "setHideCursor", mapOf("hide" to true))
        // hide=true sets the decor view's pointer icon to TYPE_NULL, and false puts back the
        // arrow.
        assertEquals(PointerIcon.TYPE_NULL, host.activity.window.decorView.pointerIcon.type)
        host.dart.call(dex, "setHideCursor", mapOf("hide" to false))
        assertEquals(PointerIcon.TYPE_ARROW, host.activity.window.decorView.pointerIcon.type)
        // Only the answer is checked here, not whether capture took effect.
        assertTrue(host.dart.call(dex, "setPointerCapture", mapOf("capture" to true)).answered)
        // One onDesktopModeChanged is expected so far; a configuration change must send another.
        assertEquals(1, host.sent("onDesktopModeChanged"))
        host.controller.configurationChange(Configuration(host.activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        host.idle()
        assertEquals(2, host.sent("onDesktopModeChanged"))
    }

    @Test
    fun aSecondaryDisplayIsDesktopMode() {
        // Launching on an added display rather than the default one is enough for isDesktopMode to
        // answer true.
        val display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle()
        val activity = Robolectric.buildActivity(MainActivity::class.java, null, options).setup().get()
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.call(dex, "isDesktopMode")
        assertEquals(true, reply.value)
    }

    /**
     * The capabilities carry only the given transport (none when null) and the listed
     * capabilities.
     */
    private fun caps(transport: Int?, vararg capabilities: Int): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        transport?.let { shadowOf(caps).addTransportType(it) }
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        return caps
    }

    @Test
    fun networkPathQueryAndDeduplicatedStream() {
        val host = AppHost()
        val cm = host.connectivity
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(
            network, caps(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
        // Unmetered Wi-Fi is classed as wifi; networkClassification covers the other cases.
        assertEquals("wifi", host.dart.call("bravetor/network_path_query", "currentPath").value)

        val events = host.dart.listen("bravetor/network_path")
        host.idle()
        val cellular = caps(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Each registered callback gets identical cellular capabilities twice. The stream must
        // emit cellular only once, after the wifi it sent when listening began.
        shadowOf(cm).networkCallbacks.forEach {
            it.onCapabilitiesChanged(network, cellular)
            it.onCapabilitiesChanged(network, cellular)
        }
        host.idle()
        assertEquals(listOf("wifi", "cellular"), events)
        // Cancelling the stream must unregister its network callback.
        host.dart.cancel("bravetor/network_path")
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun networkClassification() {
        val host = AppHost()
        val cm = host.connectivity
        // Metered Wi-Fi reads as hotspot, cellular stays cellular even when unmetered, and no
        // transport gives unknown.
        val cases = mapOf(
            "hotspot" to caps(NetworkCapabilities.TRANSPORT_WIFI),
            "ethernet" to caps(NetworkCapabilities.TRANSPORT_ETHERNET),
            "cellular" to caps(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            "unknown" to caps(null, NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
        for ((path, caps) in cases) {
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            assertEquals(path, host.dart.call("bravetor/network_path_query", "currentPath").value)
        }
    }

    private fun AppHost.insetPx(px: Int) {
        // Only the IME inset is set, at the bottom edge, and it is visible only when px > 0.
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, px))
            .setVisible(WindowInsets.Type.ime(), px > 0)
            .build()
        activity.window.decorView.dispatchApplyWindowInsets(insets)
        idle()
    }

    @Test
    fun keyboardInsetStream() {
        val host = AppHost()
        val events = host.dart.listen("bravetor/ime_inset")
        host.idle()
        host.insetPx(825)
        // The stream sends 0.0 on listen, then the inset in pixels divided by the display density.
        assertEquals(listOf(0.0, 825.0 / host.activity.resources.displayMetrics.density), events)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun keyboardInsetDropsSubDipMovesAndAlwaysReportsClosing() {
        val host = AppHost()
        val events = host.dart.listen("bravetor/ime_inset")
        host.insetPx(600)
        host.insetPx(601)
        host.insetPx(1)
        host.insetPx(0)
        // At xhdpi the density is 2. 600 px gives 300. 601 px would be 300.5, a move under one
        // dip, so it is dropped. 1 px gives 0.5 and is sent. 0 is sent even though it is only 0.5
        // away, because closing is always reported.
        assertEquals(listOf(0.0, 300.0, 0.5, 0.0), events)
    }

    @Test
    @Config(qualifiers = "ldpi")
    fun keyboardInsetDensityIsAtLeastOne() {
        val host = AppHost()
        val events = host.dart.listen("bravetor/ime_inset")
        host.insetPx(300)
        // ldpi density is 0.75, which would turn 300 px into 400. Density is raised to at least 1,
        // so 300 is reported.
        assertEquals(listOf(0.0, 300.0), events)
    }

    private fun redirect(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun oauthOpensBrowserAndAnswersRedirect() {
        val host = AppHost()
        val reply = host.dart.call(auth, "authenticate", mapOf("url" to "https://login.invalid/authorize"))
        // authenticate opens the URL as a browsable VIEW intent and keeps the reply open.
        val browser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertFalse(reply.answered)
        // With no callbackScheme, a redirect on bravetor-client delivered through onNewIntent
        // answers with the whole URL.
        host.controller.newIntent(redirect("bravetor-client://callback?code=42"))
        assertEquals("bravetor-client://callback?code=42", reply.value)
        // A second sign-in left in the browser is still answered on return.
        val again = host.dart.call(auth, "authenticate", mapOf("url" to "https://login.invalid/authorize"))
        // Resuming while a sign-in is still pending answers it with null.
        host.controller.pause().resume()
        assertTrue(again.answered)
        assertNull(again.value)
    }

    @Test
    fun oauthCancelAndErrorCases() {
        val host = AppHost()
        // Back from the browser without a redirect.
        val cancelled = host.dart.call(auth, "authenticate", mapOf("url" to "https://login.invalid/a"))
        host.controller.pause().resume()
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
        // A second call answers the first with null.
        val first = host.dart.call(auth, "authenticate", mapOf("url" to "https://login.invalid/a"))
        val second = host.dart.call(
            auth, "authenticate", mapOf("url" to "https://login.invalid/b", "callbackScheme" to "myapp"),
        )
        // Starting a second sign-in answers the pending first one with null.
        assertTrue(first.answered)
        assertNull(first.value)
        // A redirect with another scheme is not the answer.
        host.controller.newIntent(redirect("bravetor-client://callback?code=1"))
        // The second call asked for myapp, so a bravetor-client redirect leaves it unanswered.
        assertNull(second.value)
        // A blank url answers invalid_args.
        assertEquals("invalid_args", host.dart.call(auth, "authenticate", mapOf("url" to " ")).errorCode)
    }

    @Test
    fun storekitOpensHttpsOnlyAndReportsVersion() {
        val host = AppHost()
        val storekit = "bravetor/storekit"
        // openUrl answers true and starts an activity with that URI only for https; http answers
        // bad_url.
        assertEquals(true, host.dart.call(storekit, "openUrl", mapOf("url" to "https://bravetor.invalid/")).value)
        assertEquals(Uri.parse("https://bravetor.invalid/"), shadowOf(host.activity).nextStartedActivity.data)
        val plain = host.dart.call(storekit, "openUrl", mapOf("url" to "http://bravetor.invalid/"))
        assertEquals("bad_url", plain.errorCode)
        assertEquals("1.0.0 (1)", host.dart.call(storekit, "appVersion").value)
    }
}
