/*
 * Keeps the player's load control in line with configuration and reports forward and backward
 * buffer levels. start applies buffer settings from the configuration source, then subscribes to
 * source load, source unload, play and configuration-update events; stop unsubscribes from them.
 * Buffer lengths are measured from ExoPlayer's buffered positions against the time service's
 * current time, and read as 0.0 while no source is loaded. A low-latency live configuration
 * overrides the other buffer settings with fixed 10-second durations and zero playback thresholds.
 */
package com.bitmovin.player.buffer

import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.SourceLoadEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.config.AdaptationConfiguration
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.buffer.BufferConfiguration
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.bitmovin.player.exoplayer.LoadControlAdapter
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.util.TimeUtils.toSeconds

/**
 * Controller for handling operations related to the player's buffer. It is responsible for existing buffer health,
 * additionally to initializing buffer on a given source, preloading etc.
 */
internal class PlayerBufferController(
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource,
    private val timeService: TimeService,
    private val exoPlayer: ExoPlayerAdapter,
    private val loadControl: LoadControlAdapter,
) : PlayerComponent(), BufferController {

    /**
     * Set on source load and cleared on unload; it gates buffer-length reporting and preload().
     */
    private var sourceLoaded = false
    /**
     * Stored preload choice, pushed to the load control on every source load; it starts as true
     * and is not changed while a low-latency configuration is active.
     */
    private var preloadEnabled = true

    private fun getForwardBufferLength(buffer: Long): Double {
        if (!sourceLoaded) return 0.0

        timeService?.run {
            // Long.MIN_VALUE marks a buffer that reaches the end of the source
            val bufferedPosition = if (buffer != Long.MIN_VALUE) toSeconds(buffer) else duration

            // Example: a buffered end of 30.0 s and a current time of 12.0 s give 18.0 s of
            // forward buffer.
            return bufferedPosition - currentTime
        }

        return 0.0
    }

    private fun applyLowLatencyDefaults() {
        // The playback and rebuffer thresholds are set to 0.0, so no minimum buffer is required.
        // reset with clearCurrentBuffer = true discards media already buffered, so the new limits
        // take effect at once.
        loadControl.setBufferDuration(10.0)
        loadControl.setTargetForwardBufferDuration(10.0)
        loadControl.setBufferForPlayback(0.0)
        loadControl.setBufferForPlaybackAfterRebuffer(0.0)
        loadControl.reset(clearCurrentBuffer = true)
    }

    private fun hasLowLatencyConfig(): Boolean {
        return configService.getConfiguration().liveConfiguration?.lowLatencyConfiguration != null
    }

    private fun applyBufferSettings() {
        if (hasLowLatencyConfig()) {
            applyLowLatencyDefaults()
            return
        }

        val bufferConfiguration = configService.getConfiguration().bufferConfiguration
        applyBufferConfiguration(bufferConfiguration)

        // A missing adaptation configuration falls back to
        // AdaptationConfiguration.DEFAULT_PRELOAD. The value is pushed to the load control and
        // also stored for the next source load.
        val preloadEnabled = configService.getConfiguration().adaptationConfiguration?.preload
            ?: AdaptationConfiguration.DEFAULT_PRELOAD
        loadControl.enablePreloading(preloadEnabled)
        this.preloadEnabled = preloadEnabled
    }

    override fun start() {
        applyBufferSettings()

        eventEmitter.addEventListener(SourceLoadEvent::class, ::onSourceLoad)
        eventEmitter.addEventListener(SourceUnloadedEvent::class, ::onSourceUnloaded)
        eventEmitter.addEventListener(PlayEvent::class, ::onPlay)
        eventEmitter.addEventListener(ConfigurationUpdatedEvent::class, ::onConfigurationUpdated)

        super.start()
    }

    override fun getAudioBufferLength(): Double {
        return getForwardBufferLength(exoPlayer.getAudioBufferedPosition())
    }

    override fun getLevel(
        type: BufferType,
        media: MediaType,
    ): BufferLevel {
        return when (type) {
            BufferType.FORWARD_DURATION -> createForwardLevel(media)
            BufferType.BACKWARD_DURATION -> createBackwardLevel(media)
        }
    }

    override fun getVideoBufferLength(): Double {
        return getForwardBufferLength(exoPlayer.getVideoBufferedPosition())
    }

    override fun preload() {
        // Preloading is enabled only once a source is loaded, and it is switched on whatever
        // preloadEnabled holds. onPlay calls this, so playback turns preloading on even when the
        // configuration disabled it.
        if (sourceLoaded) {
            loadControl.enablePreloading(true)
        }
    }

    override fun setTargetLevel(
        type: BufferType,
        seconds: Double,
    ) {
        // Negative values are ignored for both types, so 0.0 is still accepted as a backward
        // target.
        if (seconds < 0) return
        when (type) {
            BufferType.BACKWARD_DURATION -> {
                loadControl.setTargetBackBufferDuration(seconds)
            }

            BufferType.FORWARD_DURATION -> {
                // Zero is rejected here too, so a forward target must be strictly positive. For
                // example, 0.0 changes nothing, while 30.0 sets both the target and the total
                // buffer duration to 30 seconds.
                if (seconds <= 0) return
                loadControl.setTargetForwardBufferDuration(seconds)
                loadControl.setBufferDuration(seconds)
                // The new limits apply while media already buffered is kept.
                loadControl.reset(clearCurrentBuffer = false)
            }
        }
    }

    override fun stop() {
        super.stop()

        eventEmitter.removeEventListener(SourceLoadEvent::class, ::onSourceLoad)
        eventEmitter.removeEventListener(SourceUnloadedEvent::class, ::onSourceUnloaded)
        eventEmitter.removeEventListener(PlayEvent::class, ::onPlay)
        eventEmitter.removeEventListener(ConfigurationUpdatedEvent::class, ::onConfigurationUpdated)
    }

    private fun getBackwardBufferLength(buffer: Long): Double {
        if (!sourceLoaded) return 0.0
        return timeService?.run {
            // Long.MIN_VALUE + 1 marks an unset position
            if (buffer == Long.MIN_VALUE + 1) return@run 0.0
            // Example: a current time of 40.0 s and a buffer start of 25.0 s give 15.0 s of back
            // buffer.
            currentTime - toSeconds(buffer)
        } ?: 0.0
    }

    private fun createForwardLevel(type: MediaType): BufferLevel {
        val level = when (type) {
            MediaType.VIDEO -> getVideoBufferLength()
            MediaType.AUDIO -> getAudioBufferLength()
        }

        return BufferLevel(
            level,
            loadControl.getForwardBufferTarget(),
            type,
            BufferType.FORWARD_DURATION,
        )
    }

    private fun createBackwardLevel(type: MediaType): BufferLevel {
        val level = when (type) {
            MediaType.VIDEO -> getBackwardBufferLength(exoPlayer.getVideoBufferStart())
            MediaType.AUDIO -> getBackwardBufferLength(exoPlayer.getAudioBufferStart())
        }

        return BufferLevel(
            level,
            loadControl.getBackwardBufferTarget(),
            type,
            BufferType.BACKWARD_DURATION,
        )
    }

    private fun onPlay(event: PlayEvent) {
        if (!isRunning) return
        preload()
    }

    private fun onSourceLoad(event: SourceLoadEvent) {
        if (!isRunning) return
        sourceLoaded = true
        // Reapplies the stored choice, so preloading forced on by preload() for an earlier source
        // does not carry over when the configuration disabled it.
        loadControl.enablePreloading(preloadEnabled)
    }

    private fun onSourceUnloaded(event: SourceUnloadedEvent) {
        if (!isRunning) return
        sourceLoaded = false
    }

    private fun onConfigurationUpdated(event: ConfigurationUpdatedEvent) {
        if (!isRunning) return
        val config = event.configuration

        // The low-latency check reads the configuration source, not the event payload; when it
        // applies, the payload is ignored.
        if (hasLowLatencyConfig()) {
            applyLowLatencyDefaults()
            return
        }

        when (config) {
            is PlayerConfiguration -> {
                // Preload updates only change the stored flag, and the load control sees them on
                // the next source load.
                config.adaptationConfiguration?.let { preloadEnabled = it.preload }
                applyBufferConfiguration(config.bufferConfiguration)
            }
            is BufferConfiguration -> applyBufferConfiguration(config)
            is AdaptationConfiguration -> preloadEnabled = config.preload
        }
    }

    private fun applyBufferConfiguration(config: BufferConfiguration?) {
        // Both thresholds are reset to 2.5 and 5.0 seconds each time this runs. A missing
        // configuration or forward duration falls back to 50.0 seconds, which setTargetLevel
        // applies as both target and total duration without clearing the buffer.
        loadControl.setBufferForPlayback(DEFAULT_BUFFER_FOR_PLAYBACK)
        loadControl.setBufferForPlaybackAfterRebuffer(DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER)
        setTargetLevel(BufferType.FORWARD_DURATION, config?.audioAndVideo?.forwardDuration ?: 50.0)
    }

    companion object {
        private const val DEFAULT_BUFFER_FOR_PLAYBACK = 2.5
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER = 5.0
    }
}
