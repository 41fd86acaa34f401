/*
 * Decides for ExoPlayer when to keep loading media and when playback may start, using buffer
 * limits that are set in seconds and stored in microseconds. The limits are volatile, so a value
 * set on another thread is seen by the next call of shouldContinueLoading or shouldStartPlayback.
 * Loading follows a hysteresis kept in isLoading: it starts below a lower bound and stops only at
 * the upper limit or when the allocator holds the target byte size. The player's lifecycle
 * callbacks reset that state, and stop and release also free the allocator's memory.
 */
package com.bitmovin.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.util.Util

/**
 * [LoadControl] whose buffer limits (in seconds) can be changed while the player runs. Loading pauses
 * at the buffer duration and resumes below the forward target; without preloading only [MIN_FORWARD_US]
 * loads, enough for ExoPlayer not to take the source as stuck.
 */
internal class LoadControlAdapter : LoadControl {
    /**
     * Given out by getAllocator, so its total allocated bytes cap both loading and the start of
     * playback against TARGET_BUFFER_BYTES.
     */
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)

    /**
     * The defaults come from DefaultLoadControl's milliseconds, turned into seconds and then into
     * microseconds.
     */
    @Volatile private var maxBufferUs = toUs(DefaultLoadControl.DEFAULT_MAX_BUFFER_MS / 1000.0)
    @Volatile private var targetForwardUs = toUs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS / 1000.0)
    /**
     * No back buffer is kept until setTargetBackBufferDuration is called.
     */
    @Volatile private var backBufferUs = 0L
    @Volatile private var bufferForPlaybackUs = toUs(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS / 1000.0)
    @Volatile private var bufferForPlaybackAfterRebufferUs =
        toUs(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS / 1000.0)
    /**
     * When false, shouldContinueLoading keeps only MIN_FORWARD_US buffered and ignores every other
     * limit.
     */
    @Volatile private var preloading = true
    /**
     * The current loading decision, kept between calls so that loading goes on while the buffer is
     * between the lower bound and maxBufferUs.
     */
    private var isLoading = false

    fun setBufferDuration(seconds: Double) {
        maxBufferUs = toUs(seconds)
    }

    fun setTargetForwardBufferDuration(seconds: Double) {
        targetForwardUs = toUs(seconds)
    }

    fun setTargetBackBufferDuration(seconds: Double) {
        backBufferUs = toUs(seconds)
    }

    fun setBufferForPlayback(seconds: Double) {
        bufferForPlaybackUs = toUs(seconds)
    }

    fun setBufferForPlaybackAfterRebuffer(seconds: Double) {
        bufferForPlaybackAfterRebufferUs = toUs(seconds)
    }

    /**
     * Converts back to seconds, e.g. 30,000,000 µs gives 30.0.
     */
    fun getForwardBufferTarget(): Double = targetForwardUs / 1_000_000.0

    fun getBackwardBufferTarget(): Double = backBufferUs / 1_000_000.0

    fun enablePreloading(enabled: Boolean) {
        preloading = enabled
    }

    /**
     * Loading is decided anew; with [clearCurrentBuffer] the free memory of the allocator is released too.
     */
    fun reset(clearCurrentBuffer: Boolean) {
        // With the flag cleared, the next shouldContinueLoading does not load until the buffer
        // falls below the lower bound.
        isLoading = false
        if (clearCurrentBuffer) allocator.reset()
    }

    override fun onPrepared() = reset(false)

    override fun onTracksSelected(
        renderers: Array<out Renderer>,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection>,
    ) {
        // The target size is the same fixed byte count whatever tracks are selected.
        allocator.setTargetBufferSize(TARGET_BUFFER_BYTES)
    }

    override fun onStopped() = reset(true)

    override fun onReleased() = reset(true)

    override fun getAllocator(): Allocator = allocator

    override fun getBackBufferDurationUs() = backBufferUs

    override fun retainBackBufferFromKeyframe() = false

    override fun shouldContinueLoading(playbackPositionUs: Long, bufferedDurationUs: Long, playbackSpeed: Float): Boolean {
        if (!preloading) return bufferedDurationUs < MIN_FORWARD_US
        val targetBytesReached = allocator.totalBytesAllocated >= TARGET_BUFFER_BYTES
        // The lower bound is the forward target turned from playout time into media time, capped
        // by maxBufferUs and at least MIN_FORWARD_US. For example, a 30 s target at speed 2.0 is
        // 60 s of media, which is capped to 50 s when maxBufferUs is 50 s.
        val minBufferUs = maxOf(
            minOf(Util.getMediaDurationForPlayoutDuration(targetForwardUs, playbackSpeed), maxBufferUs),
            MIN_FORWARD_US,
        )
        // Below the bound, loading resumes unless the byte target is reached. Between the bound
        // and maxBufferUs, the previous decision stands.
        if (bufferedDurationUs < minBufferUs) {
            isLoading = !targetBytesReached
        } else if (bufferedDurationUs >= maxBufferUs || targetBytesReached) {
            isLoading = false
        }
        return isLoading
    }

    override fun shouldStartPlayback(
        bufferedDurationUs: Long,
        playbackSpeed: Float,
        rebuffering: Boolean,
        targetLiveOffsetUs: Long,
    ): Boolean {
        // The buffer is measured in playout time, e.g. 4 s of media at speed 2.0 plays for 2 s.
        val playoutUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed)
        var minUs = if (rebuffering) bufferForPlaybackAfterRebufferUs else bufferForPlaybackUs
        // For live content, half the target live offset caps the buffer needed, e.g. a 3 s offset
        // allows playback to start with 1.5 s.
        if (targetLiveOffsetUs != C.TIME_UNSET) minUs = minOf(targetLiveOffsetUs / 2, minUs)
        // A zero or negative minimum, or a reached byte target, allows playback to start whatever
        // is buffered.
        return minUs <= 0 || playoutUs >= minUs || allocator.totalBytesAllocated >= TARGET_BUFFER_BYTES
    }

    private companion object {
        const val TARGET_BUFFER_BYTES = DefaultLoadControl.DEFAULT_VIDEO_BUFFER_SIZE + DefaultLoadControl.DEFAULT_AUDIO_BUFFER_SIZE
        const val MIN_FORWARD_US = 500_000L

        /**
         * Truncates toward zero, e.g. 2.5 s gives 2,500,000 µs.
         */
        fun toUs(seconds: Double) = (seconds * 1_000_000).toLong()
    }
}
