/*
 * Answers the PlaybackControl queries and carries out the commands on the ExoPlayer held by the
 * adapter. Every query reads the player afresh, except volume and mute state, which the class
 * keeps itself so that unmute can bring back the last volume. Most commands do nothing while the
 * player is idle. Seeking works only on VoD and time shifting only on live streams.
 */
package com.bitmovin.player.core.media

import com.bitmovin.player.api.event.data.MutedEvent
import com.bitmovin.player.api.event.data.PausedEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.UnmutedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.SeekMode
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters

/**
 * Playback control of the local ExoPlayer. Play, pause, mute and unmute dispatch their events when
 * they change the state.
 */
internal class LocalPlaybackService(
    private val exoPlayer: ExoPlayerAdapter,
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService,
) : PlayerComponent(), PlaybackControl {
    /**
     * Read through the adapter on every access; the player is never stored here.
     */
    private val player get() = exoPlayer.player
    /**
     * Volume in percent, 0..100, as setVolume last set it. It stays set while muted, when the
     * player's own volume is 0.
     */
    private var volume = 100
    private var muted = false

    /**
     * STATE_IDLE means no prepared source, so the queries and commands that check this treat idle
     * as nothing to control.
     */
    private val hasSource get() = player.playbackState != Player.STATE_IDLE

    override fun getPlaybackSpeed() = player.playbackParameters.speed

    override fun getVolume() = volume

    /**
     * Without video decoder counters, for example before video decoding starts, the count is 0.
     */
    override fun getDroppedFrameCount() = player.videoDecoderCounters?.droppedBufferCount ?: 0

    override fun isLive() = player.isCurrentWindowLive

    override fun isMuted() = muted

    /**
     * At STATE_ENDED with playWhenReady still true, this is false and so is isPlaying.
     */
    override fun isPaused() = hasSource && !player.playWhenReady

    // Playback is requested, also while it stalls.
    override fun isPlaying() = hasSource && player.playWhenReady && player.playbackState != Player.STATE_ENDED

    /**
     * Stalled is a case of playing: playback is requested but the player is buffering.
     */
    override fun isStalled() = isPlaying() && player.playbackState == Player.STATE_BUFFERING

    override fun mute() {
        // This guard keeps a second mute from dispatching another MutedEvent.
        if (muted) return
        muted = true
        player.volume = 0f
        eventEmitter.dispatchEvent(MutedEvent())
    }

    override fun unmute() {
        if (!muted) return
        muted = false
        // Restores the kept volume; for example, 40 becomes 0.4f.
        player.volume = volume / 100f
        eventEmitter.dispatchEvent(UnmutedEvent())
    }

    override fun pause() {
        // Idle or ended playback is not paused again, so no PausedEvent is dispatched then.
        if (!isPlaying()) return
        player.playWhenReady = false
        eventEmitter.dispatchEvent(PausedEvent())
    }

    // At the end of the stream, play starts it over.
    override fun play() {
        if (!hasSource || isPlaying()) return
        // Restarts an ended stream from 0 before the PlayEvent is built.
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        eventEmitter.dispatchEvent(PlayEvent(timeService.currentTime))
        player.playWhenReady = true
    }

    override fun seek(position: Double) = seekChecked(position, false)

    // Seeking applies to VoD; live streams move with timeShift.
    override fun seekChecked(position: Double, fromUser: Boolean) {
        if (!hasSource || isLive()) return
        // Seconds to milliseconds, with negative values clamped to 0; for example, 12.5 seeks to
        // 12500. No upper bound is applied.
        player.seekTo((position.coerceAtLeast(0.0) * 1000).toLong())
    }

    override fun setPlaybackSpeed(speed: Float) {
        // A speed of zero or below is ignored.
        if (speed > 0) player.setPlaybackParameters(PlaybackParameters(speed))
    }

    override fun setSeekMode(seekMode: SeekMode?) {
        player.setSeekParameters(
            when (seekMode) {
                SeekMode.EXACT -> SeekParameters.EXACT
                SeekMode.CLOSEST_SYNC -> SeekParameters.CLOSEST_SYNC
                SeekMode.PREVIOUS_SYNC -> SeekParameters.PREVIOUS_SYNC
                SeekMode.NEXT_SYNC -> SeekParameters.NEXT_SYNC
                null -> SeekParameters.DEFAULT
            },
        )
    }

    // Local seeks jump to their target at once.
    override fun setSeekSpeed(speed: Float) {
    }

    override fun setVolume(volume: Int) {
        // For example, 150 becomes 100 and -5 becomes 0. While muted, the value is only stored and
        // is applied on unmute.
        this.volume = volume.coerceIn(0, 100)
        if (!muted) player.volume = this.volume / 100f
    }

    override fun timeShift(offsetFromLive: Double) = timeShiftChecked(offsetFromLive, false)

    // The offset is negative or 0 (the live edge), in seconds.
    override fun timeShiftChecked(offsetFromLive: Double, fromUser: Boolean) {
        if (!hasSource || !isLive()) return
        // A positive offset is clamped to 0, the live edge. For example, -30 with a duration of
        // 120000 ms seeks to 90000.
        player.seekTo(player.duration + (offsetFromLive.coerceAtMost(0.0) * 1000).toLong())
    }
}
