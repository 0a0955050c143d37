/*
 * Feeds H.264 access units and PCM through NativeMediaBridge. It checks what reaches a fake AVC
 * decoder registered with ShadowMediaCodec, the frames and keyframe requests VideoTexturePlugin
 * reports, the texture size, and the AudioTrack writes ShadowAudioTrack sees. The init block wraps
 * the plugin's two callbacks, so every report is recorded and then passed on. Frames come from the
 * decoder's drain thread, so awaitFrames polls and then idles the main looper. The lists that
 * thread fills are synchronized.
 */
package com.bravetor.bravetor_client

import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.util.Collections

/** Video texture, H.264 decoding, decoder reset, keyframe requests and audio. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 1, 2, 3)
    private val pps = byteArrayOf(0, 0, 0, 1, 0x68, 4, 5)
    private val idr = byteArrayOf(0, 0, 0, 1, 0x65, 9, 9, 9)
    private val slice = byteArrayOf(0, 0, 1, 0x41, 7, 7, 7)

    /**
     * JUnit creates a new MediaTest for each test, so each test gets its own host, decoder
     * registration and counters.
     */
    private val host = AppHost()
    private val bridge = host.field<NativeMediaBridge>("mediaBridge")
    private val video = host.field<VideoTexturePlugin>("videoPlugin")
    private val renderer = host.activity.flutterEngine!!.renderer

    /** What the decoder was fed, the frames the plugin reported, and its keyframe requests. */
    private val fed = Collections.synchronizedList(mutableListOf<ByteArray>())
    private val frames = Collections.synchronizedList(mutableListOf<Triple<Int, Int, Long>>())
    private var keyframeRequests = 0
    /**
     * Crop right and bottom are inclusive, so 1919 by 1079 yields a 1920 by 1080 frame.
     */
    private var crop = intArrayOf(1919, 1079)
    private var silent = false
    private var failConfigure = false

    init {
        // Input and output buffers are 64 bytes. process records each input and writes one output
        // byte unless silent is set, so each fed access unit yields one frame.
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(64, 64, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    fed += ByteArray(input.remaining()).also { input.get(it) }
                    if (!silent) output.put(1)
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // Throws while failConfigure is set, which makes configure fail. Otherwise it
                    // sets the crop rect from which the app takes the frame size.
                    check(!failConfigure) { "unsupported format" }
                    format.setInteger(MediaFormat.KEY_CROP_LEFT, 0)
                    format.setInteger(MediaFormat.KEY_CROP_TOP, 0)
                    format.setInteger(MediaFormat.KEY_CROP_RIGHT, crop[0])
                    format.setInteger(MediaFormat.KEY_CROP_BOTTOM, crop[1])
                }
            }),
        )
        // Each wrapper records the call and then runs the app's original callback, so the app's
        // own handling still happens.
        val reportFrame = video.onFrameRendered!!
        video.onFrameRendered = { w, h, pts -> frames += Triple(w, h, pts); reportFrame(w, h, pts) }
        val requestKeyframe = video.onNeedsKeyframe!!
        video.onNeedsKeyframe = { keyframeRequests++; requestKeyframe() }
    }

    private fun send(vararg nals: ByteArray) {
        // Concatenates the NAL units into one access unit and passes it to the bridge with its
        // length.
        val au = nals.reduce { a, b -> a + b }
        bridge.onH264Frame(ByteBuffer.wrap(au), au.size)
    }

    private fun createTexture() = host.dart.call("bravetor/video_texture", "createTexture").value as Long

    private fun codec(): Any? = ReflectionHelpers.getField(video, "codec")

    /** Waits for the drain thread to report [count] frames, then runs what it posted. */
    private fun awaitFrames(count: Int) {
        // Polls for up to 5 s, because frames are reported from another thread. Then it idles the
        // main looper to run what that thread posted.
        val end = System.currentTimeMillis() + 5000
        while (frames.size < count && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(count, frames.size)
        host.idle()
    }

    @Test
    fun videoTextureChannel() {
        val id = createTexture()
        val producer = renderer.producers.getValue(id)
        assertEquals(1920 to 1080, producer.width to producer.height)
        assertTrue(host.dart.call("bravetor/video_texture", "other").notImplemented)
        // disposeTexture answers null and releases the producer.
        val disposed = host.dart.call("bravetor/video_texture", "disposeTexture")
        assertTrue(disposed.answered)
        assertNull(disposed.value)
        assertTrue(renderer.producers.isEmpty())
    }

    @Test
    fun decodesOntoTheTextureAndReportsFrames() {
        createTexture()
        // A decoder that fails to configure is released, and the next access unit tries again.
        val released = NamedMediaCodecShadow.released
        failConfigure = true
        send(sps, pps, idr)
        assertEquals(released + 1, NamedMediaCodecShadow.released)
        failConfigure = false
        send(sps, pps, idr)
        awaitFrames(1)
        // The first access unit fed after configure holds SPS, PPS and IDR together.
        assertArrayEquals(sps + pps + idr, fed[0])
        val (width, height, pts) = frames[0]
        assertEquals(1920 to 1080, width to height)
        assertTrue(pts > 0)
    }

    @Test
    fun surfaceCleanupDropsCodecAndAvailableRebindsIt() {
        createTexture()
        send(sps, pps, idr)
        awaitFrames(1)
        host.controller.pause().stop()
        // Stopping the activity cleans up the producer's surface, and the app must drop its
        // decoder.
        assertNull(codec())
        val requests = keyframeRequests
        host.controller.restart().resume()
        // When surfaces come back, one keyframe is requested. The next IDR is then fed with the
        // cached SPS and PPS in front.
        assertEquals(requests + 1, keyframeRequests)
        send(idr)
        awaitFrames(2)
        assertArrayEquals(sps + pps + idr, fed[1])
    }

    @Test
    fun accessUnitsWaitForAnIdrAndGetCachedParameterSets() {
        // Without a surface an AU is dropped, but its SPS and PPS are kept, bounded at the slice.
        send(sps, pps, slice)
        // The later sps replaces the cached one; only the IDR that follows shows which parameter
        // sets were kept.
        send(sps, slice)
        assertEquals(0, keyframeRequests)
        createTexture()
        send(slice)
        send(slice)
        // A second slice right after the first asks for nothing more. Another request comes only
        // once idle(500) has advanced the clock.
        assertEquals(1, keyframeRequests)
        host.idle(500)
        send(slice)
        assertEquals(2, keyframeRequests)
        assertTrue(fed.isEmpty())
        send(idr)
        awaitFrames(1)
        send(idr)
        awaitFrames(2)
        assertArrayEquals(sps + pps + idr, fed[0])
        // Only the first IDR after configure gets the cached parameter sets in front; the second
        // is fed alone.
        assertArrayEquals(idr, fed[1])
    }

    @Test
    fun tooSmallInputBufferDropsTheAccessUnitAndAsksForAKeyframe() {
        createTexture()
        // 8 + 7 + 8 + 64 = 87 bytes is more than the 64-byte input buffer. The decoder gets an
        // empty input and a keyframe is requested. The next slice is not fed, since an IDR is
        // needed again.
        send(sps, pps, idr, ByteArray(64))
        assertTrue(fed.single().isEmpty())
        assertEquals(1, keyframeRequests)
        send(slice)
        assertEquals(1, fed.size)
    }

    @Test
    fun decoderSilentFor18InputsIsRebuilt() {
        silent = true
        createTexture()
        send(sps, pps, idr)
        // With no output, the IDR and 16 slices (17 inputs) keep the decoder. The 18th input makes
        // the app request a keyframe and drop the codec.
        repeat(16) { send(slice) }
        assertEquals(0, keyframeRequests)
        assertNotNull(codec())
        send(slice)
        assertEquals(1, keyframeRequests)
        assertNull(codec())
    }

    @Test
    fun decoderResetWaitsForTheNextIdr() {
        createTexture()
        send(sps, pps, idr)
        awaitFrames(1)
        // The reset drops the decoder at once. Slices then only ask for a keyframe, until an IDR
        // builds a new decoder fed with the cached SPS and PPS.
        bridge.onResetDecoder()
        assertNull(codec())
        host.idle(500)
        send(slice)
        assertEquals(1, keyframeRequests)
        send(idr)
        awaitFrames(2)
        assertNotNull(codec())
        assertArrayEquals(sps + pps + idr, fed[1])
    }

    @Test
    fun outputSizeFollowsTheCropRectAndResizesTheTexture() {
        val producer = renderer.producers.getValue(createTexture())
        crop = intArrayOf(1279, 719)
        send(sps, pps, idr)
        awaitFrames(1)
        assertEquals(1280 to 720, frames[0].first to frames[0].second)
        // 1280 by 720 keeps the 16:9 aspect and is smaller, so the texture stays 1920 by 1080 and
        // no keyframe is asked.
        assertEquals(1920 to 1080, producer.width to producer.height)
        assertEquals(0, keyframeRequests)

        // The aspect moves by more than 2 % on a smaller size: the texture is resized and a
        // keyframe requested.
        bridge.onResetDecoder()
        // 1728 / 1080 = 1.6 against 1920 / 1080 ≈ 1.778 is more than 2 %, so the texture takes the
        // crop size and a keyframe is requested.
        crop = intArrayOf(1727, 1079)
        send(idr)
        awaitFrames(2)
        assertEquals(1728 to 1080, producer.width to producer.height)
        assertEquals(1, keyframeRequests)

        // Same aspect, but larger.
        bridge.onResetDecoder()
        // 2560 by 1600 has the same 1.6 aspect as 1728 by 1080 but is larger, so the texture
        // grows.
        crop = intArrayOf(2559, 1599)
        send(idr)
        awaitFrames(3)
        assertEquals(2560 to 1600, producer.width to producer.height)
    }

    @Test
    fun keyframeRequestsGoThroughTheBridgeToTheNativeLibrary() {
        assertTrue(ReflectionHelpers.getStaticField<Boolean>(NativeMediaBridge::class.java, "libraryLoaded"))
        createTexture()
        send(slice)
        assertEquals(1, keyframeRequests)
    }

    private val written = Collections.synchronizedList(mutableListOf<Pair<AudioTrack, AudioFormat>>())

    private fun listenToAudio() {
        // ShadowAudioTrack calls the listener on each write with the track and its format.
        ShadowAudioTrack.addAudioDataListener { track, _, format -> written += track to format }
    }

    @Test
    fun audioPlaysPcm16() {
        listenToAudio()
        bridge.onAudioStart()
        bridge.onAudioPcm16(ByteArray(8), 48000, 2)
        val (track, format) = written.single()
        assertEquals(48000 to 2, format.sampleRate to format.channelCount)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        bridge.onAudioStop()
        // Stopping releases the track, which leaves it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
    }

    @Test
    fun audioTrackFollowsRateAndChannelsWithFallbacks() {
        listenToAudio()
        // Empty PCM writes nothing.
        bridge.onAudioPcm16(ByteArray(0), 44100, 1)
        assertTrue(written.isEmpty())
        bridge.onAudioPcm16(ByteArray(4), 44100, 1)
        bridge.onAudioPcm16(ByteArray(4), 44100, 1)
        bridge.onAudioPcm16(ByteArray(4), 22050, 1)
        // 4000 Hz with 6 channels is not used as given; the write goes to a 48000 Hz stereo track,
        // and the next 48000 Hz stereo write reuses it.
        bridge.onAudioPcm16(ByteArray(4), 4000, 6)
        bridge.onAudioPcm16(ByteArray(4), 48000, 2)
        val formats = written.map { it.second.sampleRate to it.second.channelCount }
        assertEquals(listOf(44100 to 1, 44100 to 1, 22050 to 1, 48000 to 2, 48000 to 2), formats)
        val tracks = written.map { it.first }
        // Numbers each write's track in order of first use. A track is kept while rate and
        // channels match and replaced when they change, and the replaced first track is released.
        assertEquals(listOf(0, 0, 1, 2, 2), tracks.map { tracks.distinct().indexOf(it) })
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks[0].state)

        bridge.onAudioStop()
        // After stop, the next PCM builds a new track that plays, making the sixth write.
        bridge.onAudioPcm16(ByteArray(4), 48000, 2)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, written.last().first.playState)
        assertEquals(6, written.size)
    }
}
