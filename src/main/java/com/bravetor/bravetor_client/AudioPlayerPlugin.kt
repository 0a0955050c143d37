/*
 * Streams 16-bit PCM audio to an Android AudioTrack and rebuilds the track whenever the requested
 * sample rate or channel count differs from the live one. One lock guards all track state. start
 * resets to a 48000 Hz stereo track, stop releases it, and writePcm16 creates or recreates the
 * track as needed before each write. If building a track fails, track stays null, so writes are
 * dropped until a later call builds one successfully.
 */
package com.bravetor.bravetor_client

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/**
 * Plays raw PCM16 audio through a streaming [AudioTrack]. The track is
 * recreated whenever the incoming sample rate or channel count changes.
 */
class AudioPlayerPlugin {
    private var track: AudioTrack? = null
    private val lock = Any()

    /**
     * Format of the live track; updated only after a track is built and playing, so a failed
     * rebuild keeps the old values.
     */
    private var currentSampleRate: Int = 48000
    private var currentChannels: Int = 2

    /**
     * Always discards any existing track, even one already at 48000 Hz stereo.
     */
    fun start() {
        synchronized(lock) {
            releaseTrackLocked()
            ensureTrackLocked(48000, 2)
        }
    }

    fun stop() {
        synchronized(lock) {
            releaseTrackLocked()
        }
    }

    fun writePcm16(pcm16: ByteArray, sampleRate: Int, channels: Int) {
        if (pcm16.isEmpty()) return
        // Rates outside 8000..192000 fall back to 48000, e.g. 4000 becomes 48000.
        val requestedRate = if (sampleRate in 8000..192000) sampleRate else 48000
        // Any count other than 1 is treated as stereo, e.g. 6 becomes 2.
        val requestedChannels = when (channels) {
            1 -> 1
            else -> 2
        }

        synchronized(lock) {
            if (
                track == null ||
                requestedRate != currentSampleRate ||
                requestedChannels != currentChannels
            ) {
                releaseTrackLocked()
                ensureTrackLocked(requestedRate, requestedChannels)
            }
            // Still null here when ensureTrackLocked failed; the chunk is dropped.
            val t = track ?: return
            try {
                // WRITE_NON_BLOCKING returns without waiting for buffer space, so the lock is held
                // only briefly; the returned byte count is ignored.
                t.write(pcm16, 0, pcm16.size, AudioTrack.WRITE_NON_BLOCKING)
            } catch (e: Throwable) {
                Log.w(TAG, "AudioTrack write failed: ${e.message}")
            }
        }
    }

    private fun ensureTrackLocked(sampleRate: Int, channels: Int) {
        val channelConfig = if (channels == 1) {
            AudioFormat.CHANNEL_OUT_MONO
        } else {
            AudioFormat.CHANNEL_OUT_STEREO
        }
        // getMinBufferSize returns a negative error code on failure; the floor turns that into
        // 3840, so the track buffer becomes 7680 bytes.
        val minInternal = AudioTrack.getMinBufferSize(
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(3840)

        try {
            val newTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build(),
                )
                .setBufferSizeInBytes(minInternal * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
            newTrack.play()
            // Published only after play() succeeds, so a track that failed to start is never
            // stored.
            track = newTrack
            currentSampleRate = sampleRate
            currentChannels = channels
            Log.i(TAG, "AudioTrack started (${sampleRate}Hz, ${channels}ch, buf=${minInternal * 2}B)")
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start AudioTrack: ${t.message}", t)
        }
    }

    /**
     * Callers must hold lock. The field is cleared first, so a throwing pause, flush or stop still
     * leaves no track behind. The separate try lets release run even then.
     */
    private fun releaseTrackLocked() {
        val t = track
        track = null
        if (t != null) {
            try {
                t.pause()
                t.flush()
                t.stop()
            } catch (_: Throwable) {
            }
            try {
                t.release()
            } catch (_: Throwable) {
            }
        }
    }

    companion object {
        private const val TAG = "BraveTorAudioPlayer"
    }
}
