package com.bitmovin.player.core.timing

import android.os.Handler
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.TweaksConfiguration
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackParameters
import kotlin.math.abs

/**
 * Time service of the local player, read from ExoPlayer. While it runs and playback advances it
 * dispatches a TimeChangedEvent every `tweaksConfiguration.timeChangedInterval` seconds and, while a
 * live stream plays with a target latency, keeps the latency near it (catch-up above, fall-back below).
 */
internal class LocalPlaybackTimes(
    private val exoPlayer: ExoPlayerAdapter,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource,
    private val handler: Handler,
) : PlayerComponent(), TimeService {
    private lateinit var playbackService: PlaybackControl
    private val lowLatency = configService.getConfiguration().liveConfiguration?.lowLatencyConfiguration
    private var targetLatency = lowLatency?.targetLatency ?: -1.0
    private var catchupConfiguration = lowLatency?.catchupConfiguration
    private var fallbackConfiguration = lowLatency?.fallbackConfiguration
    private var synchronizationRate = 1.0
    private var lastTime = Double.NaN

    private val timeChangedTask = object : Runnable {
        override fun run() {
            val time = currentTime
            if (exoPlayer.player.isPlaying && time != lastTime) {
                lastTime = time
                eventEmitter.dispatchEvent(TimeChangedEvent(time))
            }
            if (exoPlayer.player.isPlaying && playbackService.isLive && targetLatency >= 0) synchronizeLatency()
            val interval = configService.getConfiguration().tweaksConfiguration?.timeChangedInterval
                ?: TweaksConfiguration.DEFAULT_TIME_CHANGED_EVENT_INTERVAL
            handler.postDelayed(this, (interval * 1000).toLong().coerceAtLeast(1))
        }
    }

    override fun start() {
        super.start()
        handler.post(timeChangedTask)
    }

    override fun stop() {
        super.stop()
        handler.removeCallbacks(timeChangedTask)
    }

    override fun getCurrentTime(): Double = exoPlayer.player.currentPosition / 1000.0

    // Live streams have no end.
    override fun getDuration(): Double = when {
        playbackService.isLive -> Double.POSITIVE_INFINITY
        exoPlayer.player.duration == C.TIME_UNSET -> 0.0
        else -> exoPlayer.player.duration / 1000.0
    }

    // Negative offsets from the live edge; 0 for VoD.
    override fun getMaxTimeShift(): Double =
        if (playbackService.isLive) -exoPlayer.player.duration / 1000.0 else 0.0

    override fun getTimeShift(): Double =
        if (playbackService.isLive) (exoPlayer.player.currentPosition - exoPlayer.player.duration) / 1000.0 else 0.0

    override fun setPlaybackService(playbackService: PlaybackControl) {
        this.playbackService = playbackService
    }

    override fun getTargetLatency() = targetLatency

    override fun setTargetLatency(targetLatency: Double) {
        this.targetLatency = targetLatency
    }

    override fun getCatchupConfiguration() = catchupConfiguration

    override fun setCatchupConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
        catchupConfiguration = configuration
    }

    override fun getFallbackConfiguration() = fallbackConfiguration

    override fun setFallbackConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
        fallbackConfiguration = configuration
    }

    /**
     * Beyond the seekThreshold of the configuration in charge (catch-up above the target, fall-back
     * below it; none when null) playback jumps to the target latency at normal speed; beyond its
     * playbackRateThreshold it plays at its playbackRate; otherwise at normal speed.
     */
    private fun synchronizeLatency() {
        val offset = latency - targetLatency
        val configuration = if (offset > 0) catchupConfiguration else fallbackConfiguration
        val rate = when {
            configuration == null -> 1.0
            abs(offset) > configuration.seekThreshold ->
                1.0.also { exoPlayer.player.seekTo(exoPlayer.player.currentPosition + (offset * 1000).toLong()) }
            abs(offset) > configuration.playbackRateThreshold -> configuration.playbackRate
            else -> 1.0
        }
        if (rate != synchronizationRate) {
            synchronizationRate = rate
            exoPlayer.player.setPlaybackParameters(PlaybackParameters(rate.toFloat()))
        }
    }

    // Distance to the live edge in seconds; 0 for VoD.
    override fun getLatency(): Double =
        exoPlayer.player.currentLiveOffset.takeIf { it != C.TIME_UNSET }?.div(1000.0) ?: 0.0
}
