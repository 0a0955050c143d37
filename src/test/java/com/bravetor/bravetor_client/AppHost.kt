/*
 * Builds MainActivity with Robolectric's full start-up and gives tests the engine's messenger, the
 * connectivity service, main-looper idling and reflective reads of the activity's private fields.
 * The shadow gives every decoder a fixed name and counts decoder releases.
 */
package com.bravetor.bravetor_client

import android.content.Intent
import android.media.MediaCodec
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** MainActivity as Android starts it, with the Dart side of the Flutter stand-in. */
internal class AppHost(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val dart get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val connectivity get() = activity.getSystemService(ConnectivityManager::class.java)!!

    init {
        // Device uptime is far past the app's 200 ms and 500 ms windows when it starts.
        idle(1000)
    }

    /**
     * This advances the paused main looper's clock by ms and runs every task due by then. With 0
     * it only runs what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** How often the app invoked [method] on Dart. */
    fun sent(method: String) = dart.sentToDart.count { it.second == method }

    /**
     * T is unchecked, so a wrong type fails only where the value is used.
     */
    fun <T> field(name: String): T = ReflectionHelpers.getField(activity, name)
}

/**
 * Robolectric's decoder has no name when created by type; a device's always has one. Registered
 * for every test in robolectric.properties, so all tests share one sandbox and one native library.
 */
@Implements(MediaCodec::class)
class NamedMediaCodecShadow : ShadowMediaCodec() {
    @Implementation
    protected fun getCanonicalName(): String = "c2.robolectric.avc.decoder"

    @Implementation
    protected fun native_release() {
        // Counts each decoder release so MediaTest can check that a decoder which failed to
        // configure was released.
        released++
    }

    companion object {
        /** Decoders released so far in this sandbox. */
        @Volatile var released = 0
    }
}
