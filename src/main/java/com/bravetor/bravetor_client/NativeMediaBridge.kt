package com.bravetor.bravetor_client

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer

/**
 * JNI hand-off between the native library and the Kotlin-side AV plugins.
 * Calls from native code are forwarded into the matching plugin; `init()`
 * registers this bridge with the native side.
 */
class NativeMediaBridge(
    private val videoPlugin: VideoTexturePlugin,
    private val audioPlugin: AudioPlayerPlugin,
) {
    fun init(context: Context) {
        // libraryLoaded is set only in the companion initializer. If that load failed, every init
        // call returns here and the native side never receives this bridge.
        if (!libraryLoaded) {
            Log.w(TAG, "libnightdesk_client_rust.so not loaded yet; deferring JNI bridge init")
            return
        }
        try {
            val storageDir = context.filesDir.absolutePath
            // The storage directory is handed over before the bridge is registered.
            nativeSetStorageDir(storageDir)
            nativeInit(this)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to initialize NativeMediaBridge", t)
        }
    }

    fun onH264Frame(buffer: ByteBuffer, length: Int) {
        videoPlugin.submitAccessUnit(buffer, length)
    }

    fun onResetDecoder() {
        videoPlugin.resetDecoder()
    }

    fun onAudioStart() {
        audioPlugin.start()
    }

    fun onAudioStop() {
        audioPlugin.stop()
    }

    /** PCM16 audio forwarded from the native side. */
    fun onAudioPcm16(pcm16: ByteArray, sampleRate: Int, channels: Int) {
        audioPlugin.writePcm16(pcm16, sampleRate, channels)
    }

    /** Notifies the native side about a decoded frame and its dimensions. */
    fun notifyFrameDecoded(width: Int, height: Int, ptsUs: Long) {
        if (!libraryLoaded) {
            return
        }
        try {
            nativeOnFrameDecoded(width, height, ptsUs)
        } catch (_: Throwable) {
            // Swallow: dimension hint is best-effort.
        }
    }

    /** Asks the native side for a keyframe. */
    fun requestKeyframe() {
        if (!libraryLoaded) {
            return
        }
        try {
            nativeRequestKeyframe()
        } catch (_: Throwable) {
        }
    }

    private external fun nativeInit(bridge: NativeMediaBridge)

    private external fun nativeSetStorageDir(dir: String)

    private external fun nativeOnFrameDecoded(width: Int, height: Int, ptsUs: Long)

    private external fun nativeRequestKeyframe()

    companion object {
        private const val TAG = "BraveTorMediaBridge"

        // Volatile because the flag is read from whichever thread calls the bridge.
        @Volatile
        private var libraryLoaded = false

        init {
            // Best-effort load; native calls are skipped while the library
            // is not loaded.
            try {
                // A load failure is caught rather than thrown. An exception escaping this
                // initializer would make the whole class unusable.
                System.loadLibrary("bravetor_client_rust")
                libraryLoaded = true
            } catch (t: Throwable) {
                Log.w(TAG, "Could not preload libnightdesk_client_rust: ${t.message}")
            }
        }
    }
}
