/*
 * Supplies playback times for a cast session from the last player state received over the cast
 * channel, not from a local player. start registers a listener that dispatches a time-updated
 * event when the comparator reports a change, then caches the new state. stop clears the cache and
 * unregisters the listener. The getters read the cached state and return 0.0 until a state
 * arrives, except getDuration, which reads playbackService, so setPlaybackService must be called
 * before it. The latency and catch-up members are fixed: target latency -1.0, latency 0.0,
 * configurations null, and the setters ignore their input.
 */
package com.bitmovin.player.core.timing

import com.bitmovin.player.api.event.data.CastTimeUpdatedEvent
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.takeIfRunning
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent

internal class CastPlaybackTimes(
    private val castMessagingService: CastChannel,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource
) : PlayerComponent(), TimeService {
    /**
     * Reading this before setPlaybackService has run throws UninitializedPropertyAccessException.
     */
    private lateinit var playbackService: PlaybackControl
    /**
     * Null before the first PlayerStateEvent and again after stop, which makes every time getter
     * fall back to 0.0.
     */
    private var playerState: PlayerState? = null

    private fun onPlayerState(event: PlayerStateEvent) {
        val oldPlayerState = playerState
        val newPlayerState = event.playerState

        // Listeners are notified before the new state is stored
        if (PlayerStateComparator.hasChanged(newPlayerState, oldPlayerState)) {
            // The event carries no data, so listeners must read the new values back through the
            // getters once the state below has been stored.
            eventEmitter.takeIfRunning()?.dispatchEvent(CastTimeUpdatedEvent())
        }
        playerState = event.playerState
    }

    override fun start() {
        super.start()
        castMessagingService.addEventListener(PlayerStateEvent::class, ::onPlayerState)
    }

    override fun getCurrentTime(): Double {
        return playerState?.currentTime ?: 0.0
    }

    override fun getDuration(): Double {
        // A live stream always reports infinity, whatever duration the cached state holds.
        return if (playbackService.isLive) {
            Double.POSITIVE_INFINITY
        } else {
            playerState?.duration ?: 0.0
        }
    }

    override fun getMaxTimeShift(): Double {
        val state = playerState ?: return 0.0
        val isTimeShiftConfigured = configService.configuration.playbackConfiguration?.isTimeShiftEnabled ?: false
        // Time shift must be enabled in the configuration, and a null playback configuration
        // counts as disabled. For example, a maxTimeShift of 20 with a minTimeShiftBufferDepth of
        // 30 returns 20, while 40 returns 0.0.
        return if (isTimeShiftConfigured && state.maxTimeShift <= configService.minTimeShiftBufferDepth) {
            state.maxTimeShift
        } else {
            0.0
        }
    }

    override fun getTimeShift(): Double {
        return playerState?.timeShift ?: 0.0
    }

    override fun stop() {
        super.stop()
        // After this, reads return 0.0 even if an event arrives late.
        playerState = null
        castMessagingService.removeEventListener(PlayerStateEvent::class, ::onPlayerState)
    }

    override fun setPlaybackService(playbackService: PlaybackControl) {
        this.playbackService = playbackService
    }

    override fun getTargetLatency(): Double = -1.0

    override fun setTargetLatency(targetLatency: Double) {
    }

    override fun getCatchupConfiguration(): LowLatencySynchronizationConfiguration? {
        return null
    }

    override fun setCatchupConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
    }

    override fun getFallbackConfiguration(): LowLatencySynchronizationConfiguration? {
        return null
    }

    override fun setFallbackConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
    }

    override fun getLatency(): Double {
        return 0.0
    }
}
