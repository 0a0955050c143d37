/*
 * Decodes an H.264 Annex-B stream with Android MediaCodec straight onto the surface of a Flutter
 * SurfaceProducer, with texture creation and disposal exposed over a method channel. Encoded units
 * arrive through submitAccessUnit, which caches SPS/PPS, drops input until an IDR arrives, lazily
 * starts the codec and queues the unit. A drain thread per codec releases output buffers to the
 * surface and reports frames. Codec, surface and keyframe state is guarded by `lock`, while the
 * drain thread touches only volatile sizes and counters. Stalls, failures, surface changes and
 * large size changes release the codec, set awaitingKeyframe and mostly call onNeedsKeyframe so
 * the sender can supply a fresh IDR.
 */
package com.bravetor.bravetor_client

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Hardware H.264 decode onto a Flutter texture.
 *
 * The engine owns a texture; MediaCodec renders decoded frames straight onto
 * the surface that backs that texture. Encoded H.264 access units go in via
 * [submitAccessUnit]; decoded pixels stay in GPU memory and Flutter's
 * `Texture(textureId: …)` widget composites them.
 *
 * Channel:
 *   `bravetor/video_texture`
 *
 * Methods:
 *   createTexture() -> textureId: Long
 *   disposeTexture() -> null
 *
 * This plugin owns the texture and the codec lifecycle.
 */
class VideoTexturePlugin(
    private val flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    /**
     * Flutter channels pair by name, so the Dart side must use this exact string; only
     * createTexture and disposeTexture are answered.
     */
    private val channel: MethodChannel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravetor/video_texture")
    /**
     * Guards codec, surface, producer and keyframe state; every method ending in Locked expects
     * its caller to hold it.
     */
    private val lock = Object()
    /**
     * Lets the drain thread hand producer resizes to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var surfaceProducer: TextureRegistry.SurfaceProducer? = null
    private var surface: Surface? = null
    private var codec: MediaCodec? = null
    private var drainThread: Thread? = null
    /**
     * Loop flag for the drain thread; releaseCodecLocked clears it before stopping the codec, and
     * startDrainThreadLocked sets it again for the next thread.
     */
    private val draining = AtomicBoolean(false)

    /**
     * Size used to configure the next codec and to size a new producer; it starts at 1920x1080 and
     * is overwritten on the drain thread from the decoder's visible output size, hence volatile.
     */
    @Volatile
    private var configuredWidth = 1920
    @Volatile
    private var configuredHeight = 1080
    /**
     * Size the producer was last given; new output sizes are compared against it to decide whether
     * to resize.
     */
    private var surfaceWidth = 1920
    private var surfaceHeight = 1080
    /**
     * uptimeMillis of the last keyframe request, used to throttle repeat requests while waiting
     * for an IDR.
     */
    private var lastKeyframeRequestMs = 0L
    /**
     * While true, units without an IDR are dropped; it is cleared only after a unit has been
     * queued.
     */
    private var awaitingKeyframe = true
    private var ptsCounterUs = 0L
    /**
     * Last SPS+PPS pair seen in any unit, kept across codec rebuilds so an IDR arriving without
     * them can still start a fresh codec.
     */
    private var cachedSpsPps: ByteArray? = null
    /**
     * Back-to-back dequeueInputBuffer timeouts; the second one in a row rebuilds the codec.
     */
    private var consecutiveInputTimeouts = 0
    /**
     * True from codec start until the first queued unit; only in that window are cached SPS/PPS
     * prepended.
     */
    private var codecJustStarted = false
    /**
     * Units queued since the last rendered frame; incremented under the lock by submitAccessUnit
     * and reset without it by the drain thread.
     */
    @Volatile
    private var silentInputs = 0
    /**
     * Set when a drain thread starts and cleared in its finally block; a codec with no live drain
     * thread is rebuilt on the next submit.
     */
    @Volatile
    private var drainAlive = false
    /**
     * True once the decoder reported an output format with a usable size; until then
     * onFrameRendered receives 0x0.
     */
    @Volatile
    private var outputFormatKnown = false

    /** Decoded frame observer — fires on the drain thread. */
    var onFrameRendered: ((Int, Int, Long) -> Unit)? = null
    /** Keyframe-recovery signal — fired when the decoder needs a fresh IDR
     * (e.g. after a codec stall or rebuild). */
    var onNeedsKeyframe: (() -> Unit)? = null

    init {
        // Registering in init means calls are handled as soon as the plugin is constructed.
        channel.setMethodCallHandler(this)
    }

    /**
     * Flutter delivers channel calls on the platform thread; createTexture replies with the new
     * texture id, disposeTexture with null.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createTexture" -> result.success(createTexture())
            "disposeTexture" -> {
                disposeTexture()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Tears down any previous codec and producer first, so one plugin holds at most one texture;
     * the returned id is what the Dart Texture widget needs.
     */
    private fun createTexture(): Long {
        synchronized(lock) {
            releaseCodecLocked()
            surfaceProducer?.release()
            outputFormatKnown = false
            val producer = flutterEngine.renderer.createSurfaceProducer()
            // Once a stream has been decoded, a new producer starts at the last visible size
            // rather than the 1920x1080 default.
            producer.setSize(configuredWidth, configuredHeight)
            surfaceWidth = configuredWidth
            surfaceHeight = configuredHeight
            // A codec stays bound to the surface it was configured with, so both callbacks drop it
            // whenever the producer's surface changes or goes away.
            producer.setCallback(object : TextureRegistry.SurfaceProducer.Callback {
                override fun onSurfaceAvailable() {
                    synchronized(lock) {
                        // If the producer was disposed meanwhile, this returns without touching
                        // state or requesting a keyframe.
                        val producer = surfaceProducer ?: return
                        surface = producer.surface
                        // Old MediaCodec was bound to the previous surface; a fresh
                        // one is started on the next submitAccessUnit call.
                        releaseCodecLocked()
                        outputFormatKnown = false
                        awaitingKeyframe = true
                        consecutiveInputTimeouts = 0
                        silentInputs = 0
                        Log.i(TAG, "SurfaceProducer surface available (${configuredWidth}x${configuredHeight})")
                    }
                    // Called after the lock is released so the listener never runs while it is
                    // held.
                    onNeedsKeyframe?.invoke()
                }

                // No keyframe is requested here; with surface null, submitAccessUnit drops every
                // unit until onSurfaceAvailable supplies a surface and asks for one.
                override fun onSurfaceCleanup() {
                    synchronized(lock) {
                        releaseCodecLocked()
                        surface = null
                        outputFormatKnown = false
                        awaitingKeyframe = true
                        consecutiveInputTimeouts = 0
                        silentInputs = 0
                    }
                }
            })
            surfaceProducer = producer
            surface = producer.surface
            // Force the next submitAccessUnit to wait for an IDR rather than
            // feeding P/B frames into a freshly configured codec.
            awaitingKeyframe = true
            Log.i(TAG, "Created Flutter SurfaceProducer textureId=${producer.id()}")
            return producer.id()
        }
    }

    /**
     * After this, submitAccessUnit drops all units because surface is null, until createTexture
     * runs again.
     */
    fun disposeTexture() {
        synchronized(lock) {
            releaseCodecLocked()
            surface = null
            surfaceProducer?.release()
            surfaceProducer = null
        }
    }

    /**
     * Drop the codec/decode state so the next incoming keyframe rebuilds
     * everything cleanly. Surface is preserved if it's still attached.
     */
    fun resetDecoder() {
        // cachedSpsPps, the surface and the producer are left as they are.
        synchronized(lock) {
            releaseCodecLocked()
            outputFormatKnown = false
            awaitingKeyframe = true
            consecutiveInputTimeouts = 0
            silentInputs = 0
        }
    }

    /**
     * Push one encoded access unit.
     *
     * The codec is created lazily on first IDR; subsequent frames take the
     * fast path of dequeueInputBuffer + queueInputBuffer.
     */
    fun submitAccessUnit(buffer: ByteBuffer, length: Int) {
        // Empty or negative lengths are ignored without touching any state.
        if (length <= 0) return

        // Copies from position 0 whatever the buffer's current position was, and leaves the
        // buffer's position moved; the array copy is what parsing and the codec input use.
        val auBytes = ByteArray(length)
        buffer.position(0)
        buffer.get(auBytes, 0, length)

        // Scanning runs before the lock is taken; in H.264, NAL type 5 is an IDR slice and type 7
        // an SPS.
        val spsPps = extractSpsPps(auBytes)
        val containsIdr = containsNalType(auBytes, 5)
        val containsSpsPps = containsNalType(auBytes, 7)

        var shouldRequestKeyframe = false
        synchronized(lock) {
            // Cached even when no surface exists yet, so a later IDR without parameter sets can
            // still start a codec.
            if (spsPps != null) {
                cachedSpsPps = spsPps
            }

            // Without a surface the unit is dropped; returning here also skips the keyframe
            // callback at the end.
            val targetSurface = surface ?: return

            // Recover from an unexpected drain thread exit and ask for a
            // keyframe out-of-band.
            if (codec != null && !drainAlive) {
                Log.w(TAG, "MediaCodec drain thread exited unexpectedly, rebuilding")
                releaseCodecLocked()
                outputFormatKnown = false
                awaitingKeyframe = true
                consecutiveInputTimeouts = 0
                silentInputs = 0
                shouldRequestKeyframe = true
                lastKeyframeRequestMs = SystemClock.uptimeMillis()
            }

            // Wait for an IDR before configuring or feeding the decoder.
            if (awaitingKeyframe && !containsIdr) {
                val now = SystemClock.uptimeMillis()
                // Example: last request at 1000 ms, non-IDR units at 1300 and 1520 ms; both are
                // dropped, but only the second asks again and moves the mark to 1520.
                if (now - lastKeyframeRequestMs >= KEYFRAME_RETRY_MS) {
                    lastKeyframeRequestMs = now
                    shouldRequestKeyframe = true
                }
            } else {
                // Reached with an IDR or once the keyframe wait is over; a missing codec is
                // started on the current surface, and a failed start turns this unit into a
                // keyframe request.
                if (codec == null && !startCodecLocked(targetSurface)) {
                    shouldRequestKeyframe = true
                    awaitingKeyframe = true
                    lastKeyframeRequestMs = SystemClock.uptimeMillis()
                }
                val activeCodec = codec
                // When recovery earlier in this call already asked for a keyframe, the unit is not
                // fed even if a codec was just started here, and awaitingKeyframe stays true.
                if (activeCodec != null && !shouldRequestKeyframe) {
                    val cached = cachedSpsPps
                    // A freshly started codec needs SPS/PPS ahead of the first IDR.
                    val payloadToFeed: ByteArray =
                        if (codecJustStarted && containsIdr && !containsSpsPps && cached != null) {
                            cached + auBytes
                        } else {
                            auBytes
                        }

                    try {
                        // Blocks up to 80 ms while holding the lock, so every other locked call
                        // waits that long too.
                        val inputIndex = activeCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
                        if (inputIndex >= 0) {
                            consecutiveInputTimeouts = 0
                            val input: ByteBuffer? = activeCodec.getInputBuffer(inputIndex)
                            if (input == null) {
                                // Queuing a zero-length buffer hands the index back to the codec
                                // so it is not left dequeued.
                                activeCodec.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                            } else {
                                input.clear()
                                // An oversized unit is dropped and the keyframe wait restored,
                                // since predicted frames that follow would reference it.
                                if (input.capacity() < payloadToFeed.size) {
                                    Log.w(TAG, "Input buffer too small (${input.capacity()} < ${payloadToFeed.size})")
                                    activeCodec.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                                    awaitingKeyframe = true
                                    shouldRequestKeyframe = true
                                    lastKeyframeRequestMs = SystemClock.uptimeMillis()
                                } else {
                                    input.put(payloadToFeed)
                                    // Monotonic microseconds at queue time, not stream time; the
                                    // drain thread passes it back as presentationTimeUs.
                                    ptsCounterUs = System.nanoTime() / 1000
                                    activeCodec.queueInputBuffer(
                                        inputIndex, 0, payloadToFeed.size, ptsCounterUs, 0,
                                    )
                                    awaitingKeyframe = false
                                    codecJustStarted = false
                                    // The drain thread resets this on each rendered frame, so 18
                                    // units queued with no rendered frame in between rebuild the
                                    // codec.
                                    silentInputs++

                                    if (silentInputs >= MAX_SILENT_INPUTS) {
                                        Log.w(TAG, "MediaCodec produced no output for $silentInputs frames, rebuilding")
                                        releaseCodecLocked()
                                        outputFormatKnown = false
                                        awaitingKeyframe = true
                                        silentInputs = 0
                                        shouldRequestKeyframe = true
                                        lastKeyframeRequestMs = SystemClock.uptimeMillis()
                                    }
                                }
                            }
                        } else {
                            // The unit is dropped. A first timeout keeps the codec but waits for
                            // an IDR; a second in a row also releases it, after about 160 ms of
                            // total waiting.
                            consecutiveInputTimeouts++
                            if (consecutiveInputTimeouts >= 2) {
                                Log.w(TAG, "MediaCodec input stalled ($consecutiveInputTimeouts timeouts), rebuilding")
                                releaseCodecLocked()
                                outputFormatKnown = false
                                consecutiveInputTimeouts = 0
                                silentInputs = 0
                            }
                            awaitingKeyframe = true
                            shouldRequestKeyframe = true
                            lastKeyframeRequestMs = SystemClock.uptimeMillis()
                        }
                    } catch (error: Throwable) {
                        Log.w(TAG, "MediaCodec queueInputBuffer failed, rebuilding: ${error.message}")
                        releaseCodecLocked()
                        outputFormatKnown = false
                        awaitingKeyframe = true
                        consecutiveInputTimeouts = 0
                        silentInputs = 0
                        shouldRequestKeyframe = true
                        lastKeyframeRequestMs = SystemClock.uptimeMillis()
                    }
                }
            }
        }

        // Runs outside the lock, after all state changes for this unit are done.
        if (shouldRequestKeyframe) {
            onNeedsKeyframe?.invoke()
        }
    }

    /**
     * Caller holds the lock; returns false instead of throwing. The format uses
     * configuredWidth/Height, the last visible size the decoder reported.
     */
    private fun startCodecLocked(targetSurface: Surface): Boolean {
        var created: MediaCodec? = null
        return try {
            val decoder = MediaCodec.createDecoderByType(MIME_AVC)
            created = decoder
            val format = MediaFormat.createVideoFormat(MIME_AVC, configuredWidth, configuredHeight).apply {
                // Maximum sizes let the decoder take in-stream resolution changes up to 4096 on
                // each side.
                setInteger(MediaFormat.KEY_MAX_WIDTH, 4096)
                setInteger(MediaFormat.KEY_MAX_HEIGHT, 4096)
                // Low-latency hints: the standard KEY_LOW_LATENCY (API 30+) when
                // the decoder supports it, plus the QTI vendor extension on
                // Qualcomm decoders.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    decoder.supportsLowLatency()
                ) {
                    setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
                if (decoder.name.contains("qti", ignoreCase = true) ||
                    decoder.name.contains("qcom", ignoreCase = true)
                ) {
                    setInteger("vendor.qti-ext-dec-low-latency.enable", 1)
                }
                // Priority 0 asks for realtime decoding; an operating rate of 120 asks the codec
                // to run faster than a typical frame rate.
                setInteger(MediaFormat.KEY_OPERATING_RATE, 120)
                setInteger(MediaFormat.KEY_PRIORITY, 0)
            }

            decoder.configure(format, targetSurface, null, 0)
            decoder.start()
            // codec is assigned only after start succeeds, which the catch below relies on to tell
            // an installed codec from a failed one.
            codec = decoder
            codecJustStarted = true
            silentInputs = 0
            consecutiveInputTimeouts = 0
            startDrainThreadLocked(decoder)
            Log.i(TAG, "Started Android H.264 MediaCodec (${decoder.name})")
            true
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to start MediaCodec: ${error.message}", error)
            // A decoder that failed to configure or start is held by nothing else.
            if (created !== codec) runCatching { created?.release() }
            false
        }
    }

    /**
     * False below API 30 or when the capability lookup throws, so the low-latency key is set only
     * where the decoder advertises it.
     */
    private fun MediaCodec.supportsLowLatency(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val capabilities = codecInfo.getCapabilitiesForType(MIME_AVC)
                capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
            } else {
                false
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Caller holds the lock; each codec gets its own thread bound to that decoder instance.
     */
    private fun startDrainThreadLocked(decoder: MediaCodec) {
        draining.set(true)
        drainAlive = true
        val thread = Thread({
            var sawException = false
            try {
                val info = MediaCodec.BufferInfo()
                while (draining.get()) {
                    try {
                        // The 10 ms timeout lets the loop see draining cleared within about that
                        // time.
                        val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
                        if (outputIndex >= 0) {
                            // Skip to the newest decoded frame already queued;
                            // older ones are released without rendering.
                            var lastOutput = outputIndex
                            var lastInfo = info
                            // Example: buffers 3, 4 and 5 are ready; 3 and 4 are released
                            // unrendered and 5 is rendered. A format change met during this
                            // look-ahead is handled and ends it.
                            while (true) {
                                val nextInfo = MediaCodec.BufferInfo()
                                val nextIndex = decoder.dequeueOutputBuffer(nextInfo, 0)
                                if (nextIndex < 0) {
                                    if (nextIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        handleOutputFormatChanged(decoder)
                                    }
                                    break
                                }
                                decoder.releaseOutputBuffer(lastOutput, false)
                                lastInfo = nextInfo
                                lastOutput = nextIndex
                            }
                            // Zero-size buffers are released without rendering and neither reset
                            // silentInputs nor fire onFrameRendered.
                            val renderThisOne = lastInfo.size > 0
                            decoder.releaseOutputBuffer(lastOutput, renderThisOne)
                            if (renderThisOne) {
                                silentInputs = 0
                                // Reports the visible size only after a format change supplied
                                // one, 0x0 before that.
                                val width = if (outputFormatKnown) configuredWidth else 0
                                val height = if (outputFormatKnown) configuredHeight else 0
                                onFrameRendered?.invoke(width, height, lastInfo.presentationTimeUs)
                            }
                        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            handleOutputFormatChanged(decoder)
                        }
                    } catch (error: IllegalStateException) {
                        // Errors after draining was cleared, as when releaseCodecLocked stops the
                        // codec under the loop, end it quietly; only errors while still active
                        // count as failures.
                        if (draining.get()) {
                            Log.w(TAG, "MediaCodec drain IllegalStateException while active: ${error.message}")
                            sawException = true
                        }
                        break
                    } catch (error: Throwable) {
                        if (draining.get()) {
                            Log.w(TAG, "MediaCodec drain error: ${error.message}")
                            sawException = true
                        }
                        break
                    }
                }
            } finally {
                // Mark the thread dead before the keyframe callback so the next
                // submitAccessUnit doesn't see a stale `drainAlive=true` and
                // skip recovery.
                drainAlive = false
            }
            // Runs after the finally block, so drainAlive is already false when the listener
            // reacts.
            if (sawException) {
                onNeedsKeyframe?.invoke()
            }
        }, "bravetor-mediacodec-drain")
        // As a daemon thread it cannot keep the process alive on its own.
        thread.isDaemon = true
        thread.start()
        drainThread = thread
    }

    /**
     * Runs on the drain thread: sizes update at once, while surface changes are posted to the main
     * thread under the lock.
     */
    private fun handleOutputFormatChanged(decoder: MediaCodec) {
        val fmt = decoder.outputFormat
        // Prefer visible-from-crop-rect (strip alignment padding); fall back to
        // the raw width/height keys if crop keys are missing.
        val newWidth = readVisibleDimension(fmt, MediaFormat.KEY_WIDTH, MediaFormat.KEY_CROP_LEFT, MediaFormat.KEY_CROP_RIGHT)
        val newHeight = readVisibleDimension(fmt, MediaFormat.KEY_HEIGHT, MediaFormat.KEY_CROP_TOP, MediaFormat.KEY_CROP_BOTTOM)
        // A format with no usable size is ignored, leaving the previous size and outputFormatKnown
        // unchanged.
        if (newWidth <= 0 || newHeight <= 0) return
        configuredWidth = newWidth
        configuredHeight = newHeight
        outputFormatKnown = true
        // Resize the SurfaceProducer on the main thread when the aspect ratio
        // changed noticeably or the new size exceeds the current surface; the
        // codec is then rebuilt on the next IDR.
        mainHandler.post {
            var resized = false
            synchronized(lock) {
                val producer = surfaceProducer
                // Example: surface 1920x1080 and output 1280x720 have the same aspect and are
                // smaller, so nothing changes; output 1080x1920 gives aspect 0.5625 against 1.778,
                // a delta near 0.68, so the surface is resized and the codec rebuilt.
                if (producer != null && (newWidth != surfaceWidth || newHeight != surfaceHeight)) {
                    val prevWidth = surfaceWidth
                    val prevHeight = surfaceHeight
                    // coerceAtLeast keeps a zero height from dividing by zero.
                    val oldAspect = prevWidth.toDouble() / prevHeight.coerceAtLeast(1).toDouble()
                    val newAspect = newWidth.toDouble() / newHeight.coerceAtLeast(1).toDouble()
                    val aspectDelta = abs(newAspect - oldAspect) / oldAspect
                    val tooBigForUpscale = newWidth > prevWidth || newHeight > prevHeight
                    if (aspectDelta > 0.02 || tooBigForUpscale) {
                        releaseCodecLocked()
                        producer.setSize(newWidth, newHeight)
                        surfaceWidth = newWidth
                        surfaceHeight = newHeight
                        // The surface is read again after setSize; the codec was released above
                        // because it was bound to the old surface.
                        surface = producer.surface
                        awaitingKeyframe = true
                        silentInputs = 0
                        consecutiveInputTimeouts = 0
                        lastKeyframeRequestMs = SystemClock.uptimeMillis()
                        resized = true
                    }
                }
            }
            if (resized) {
                onNeedsKeyframe?.invoke()
            }
        }
        Log.i(TAG, "MediaCodec output size changed: ${newWidth}x${newHeight}")
    }

    /**
     * Visible dimension = crop range if both crop keys are present, else raw
     * size key, else 0. The crop rect excludes the decoder's alignment padding.
     */
    private fun readVisibleDimension(
        fmt: MediaFormat,
        sizeKey: String,
        cropStartKey: String,
        cropEndKey: String,
    ): Int {
        if (fmt.containsKey(cropStartKey) && fmt.containsKey(cropEndKey)) {
            // Crop edges are inclusive, hence the +1: crop-left 0 and crop-right 1919 give 1920.
            return fmt.getInteger(cropEndKey) - fmt.getInteger(cropStartKey) + 1
        }
        return if (fmt.containsKey(sizeKey)) fmt.getInteger(sizeKey) else 0
    }

    /**
     * Caller holds the lock; it works with no codec or thread present, and stop and release
     * failures are swallowed so teardown always reaches the join.
     */
    private fun releaseCodecLocked() {
        // Signal the drain loop to exit before tearing down the codec on the parent.
        draining.set(false)
        val activeCodec = codec
        // Cleared before stopping, so other paths see no codec even if stop or release throws.
        codec = null
        if (activeCodec != null) {
            runCatching { activeCodec.stop() }
            runCatching { activeCodec.release() }
        }
        // Bounded join: the drain thread should exit within about one
        // dequeueOutputBuffer timeout (10 ms).
        try {
            // Skipped when no thread exists; after 150 ms it gives up and the reference is dropped
            // either way.
            drainThread?.join(150)
        } catch (_: InterruptedException) {
        }
        drainThread = null
    }

    /**
     * Finds 3- or 4-byte Annex-B start codes, compares the low five bits of the following header
     * byte, and resumes scanning from that header after each one.
     */
    private fun containsNalType(data: ByteArray, targetType: Int): Boolean {
        var i = 0
        while (i < data.size - 4) {
            if (data[i] == 0.toByte() && data[i + 1] == 0.toByte()) {
                val nalHeaderIndex = when {
                    data[i + 2] == 1.toByte() -> i + 3
                    data[i + 2] == 0.toByte() && data[i + 3] == 1.toByte() -> i + 4
                    else -> -1
                }
                if (nalHeaderIndex in 0 until data.size) {
                    val nalType = data[nalHeaderIndex].toInt() and 0x1F
                    if (nalType == targetType) return true
                    i = nalHeaderIndex
                    continue
                }
            }
            i++
        }
        return false
    }

    /**
     * Returns the SPS (type 7) and PPS (type 8) NALs with their start codes, concatenated in
     * stream order, or null unless at least one of each appears.
     */
    private fun extractSpsPps(data: ByteArray): ByteArray? {
        // Collect every Annex-B start-code position in the AU. We need start-code
        // positions (not just NAL type positions) so the slice that follows
        // each NAL is bounded — otherwise for an `[SPS aaa][PPS bbb][IDR ccc]`
        // AU, the PPS slice would run to end-of-AU and incorrectly include
        // the IDR bytes.
        val startCodes = mutableListOf<Pair<Int, Int>>() // (start, payload)
        var i = 0
        while (i < data.size - 3) {
            if (data[i] == 0.toByte() && data[i + 1] == 0.toByte()) {
                if (data[i + 2] == 1.toByte()) {
                    startCodes += i to (i + 3); i += 3; continue
                }
                if (i + 3 < data.size && data[i + 2] == 0.toByte() && data[i + 3] == 1.toByte()) {
                    startCodes += i to (i + 4); i += 4; continue
                }
            }
            i++
        }
        if (startCodes.isEmpty()) return null

        val out = ByteArrayOutputStream()
        var foundSps = false
        var foundPps = false
        // Example: start codes at 0, 10 and 16 opening SPS, PPS and IDR; bytes 0 to 10 and 10 to
        // 16 are copied and the IDR is skipped.
        for (k in startCodes.indices) {
            val (scStart, payStart) = startCodes[k]
            val payloadEnd = if (k + 1 < startCodes.size) startCodes[k + 1].first else data.size
            // A start code ending at the very end of the data has no header byte to read.
            if (payStart >= data.size) continue
            val nalType = data[payStart].toInt() and 0x1F
            if (nalType != 7 && nalType != 8) continue
            if (nalType == 7) foundSps = true
            if (nalType == 8) foundPps = true
            out.write(data, scStart, payloadEnd - scStart)
        }
        return if (foundSps && foundPps) out.toByteArray() else null
    }

    companion object {
        private const val TAG = "BraveTorVideoTexture"
        private const val MIME_AVC = "video/avc"
        /**
         * Per-attempt wait for an input buffer; two consecutive misses rebuild the codec.
         */
        private const val INPUT_TIMEOUT_US = 80_000L
        /**
         * Minimum spacing between keyframe requests while waiting for an IDR.
         */
        private const val KEYFRAME_RETRY_MS = 500L
        // After N consecutive AUs without decoder output, rebuild MediaCodec.
        // At 60 fps, 18 frames = 0.3 s.
        private const val MAX_SILENT_INPUTS = 18
    }
}
