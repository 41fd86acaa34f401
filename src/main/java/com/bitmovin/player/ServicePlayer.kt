/*
 * Implements PlayerAPI by pure delegation, with no state of its own. Playback and volume calls go
 * to playbackService, times and latency values to timeService, buffering to bufferService and
 * configuration to configService. Every VR getter and setter goes to vrApi. A subclass decides
 * between local and remote behaviour only through the service instances it passes in and the
 * lowLatencyApi and vrApi it returns.
 */
package com.bitmovin.player

import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.buffer.BufferController
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/**
 * What the local and the cast player share: playback, times, buffer and configuration come from
 * their services, local or remote; low latency and VR settings from their APIs.
 */
internal abstract class ServicePlayer(
    protected val configService: ConfigurationSource,
    protected val playbackService: PlaybackControl,
    protected val timeService: TimeService,
    protected val bufferService: BufferController,
) : PlayerAPI {
    /**
     * getLowLatency returns this object as it is. getLatency and the target, catchup and fallback
     * accessors below do not use it: they read and write timeService directly.
     */
    protected abstract val lowLatencyApi: LowLatencyApi
    /**
     * Every VR method reads this property on each call rather than caching it. A subclass may
     * therefore return an object that changes its behaviour per call.
     */
    protected abstract val vrApi: VrApi

    /**
     * Preloading is a buffer task, so it goes to bufferService rather than playbackService.
     */
    override fun preload() = bufferService.preload()

    override fun play() = playbackService.play()

    override fun pause() = playbackService.pause()

    override fun seek(time: Double) = playbackService.seek(time)

    override fun timeShift(offset: Double) = playbackService.timeShift(offset)

    override fun mute() = playbackService.mute()

    override fun unmute() = playbackService.unmute()

    override fun setVolume(volume: Int) = playbackService.setVolume(volume)

    override fun getVolume() = playbackService.getVolume()

    override fun isMuted() = playbackService.isMuted()

    override fun isPaused() = playbackService.isPaused()

    override fun isPlaying() = playbackService.isPlaying()

    override fun isStalled() = playbackService.isStalled()

    override fun isLive() = playbackService.isLive()

    override fun setPlaybackSpeed(playbackSpeed: Float) = playbackService.setPlaybackSpeed(playbackSpeed)

    override fun getPlaybackSpeed() = playbackService.getPlaybackSpeed()

    /**
     * The name differs between the two APIs: PlayerAPI's dropped video frames come from
     * playbackService.getDroppedFrameCount.
     */
    override fun getDroppedVideoFrames() = playbackService.getDroppedFrameCount()

    override fun getCurrentTime() = timeService.getCurrentTime()

    override fun getDuration() = timeService.getDuration()

    override fun getTimeShift() = timeService.getTimeShift()

    override fun getMaxTimeShift() = timeService.getMaxTimeShift()

    override fun getConfig(): PlayerConfiguration = configService.getConfiguration()

    /**
     * Returns bufferService itself, so callers of getBuffer act on the same object that backs
     * preload and the buffer lengths.
     */
    override fun getBuffer(): BufferApi = bufferService

    override fun getVideoBufferLength() = bufferService.getVideoBufferLength()

    override fun getAudioBufferLength() = bufferService.getAudioBufferLength()

    override fun getLowLatency(): LowLatencyApi = lowLatencyApi

    /**
     * Latency values come from timeService, not from lowLatencyApi.
     */
    override fun getLatency() = timeService.getLatency()

    override fun getTargetLatency() = timeService.getTargetLatency()

    override fun setTargetLatency(targetLatency: Double) = timeService.setTargetLatency(targetLatency)

    override fun getCatchupConfiguration() = timeService.getCatchupConfiguration()

    override fun setCatchupConfiguration(configuration: LowLatencySynchronizationConfiguration?) =
        timeService.setCatchupConfiguration(configuration)

    override fun getFallbackConfiguration() = timeService.getFallbackConfiguration()

    override fun setFallbackConfiguration(configuration: LowLatencySynchronizationConfiguration?) =
        timeService.setFallbackConfiguration(configuration)

    override fun getVr(): VrApi = vrApi

    override fun moveViewingDirection(viewingDirection: Vector3) = vrApi.moveViewingDirection(viewingDirection)

    /**
     * The VR setters assign properties of vrApi, so any casting check lives in that object, not
     * here.
     */
    override fun setViewingDirection(viewingDirection: ViewingDirection?) {
        vrApi.viewingDirection = viewingDirection
    }

    override fun getViewingDirection() = vrApi.viewingDirection

    override fun setStereo(stereo: Boolean) {
        vrApi.isStereo = stereo
    }

    override fun isStereo() = vrApi.isStereo

    override fun isTouchControlEnabled() = vrApi.isTouchControlEnabled

    override fun isGyroscopeEnabled() = vrApi.isGyroscopeEnabled

    override fun setVrRenderer(vrRenderer: VrRenderer?) = vrApi.setVrRenderer(vrRenderer)

    override fun setTouchOrientationProvider(orientationProvider: OrientationProvider?) {
        vrApi.touchOrientationProvider = orientationProvider
    }

    override fun getTouchOrientationProvider() = vrApi.touchOrientationProvider

    override fun setGyroscopicOrientationProvider(orientationProvider: OrientationProvider?) {
        vrApi.gyroscopicOrientationProvider = orientationProvider
    }

    override fun getGyroscopicOrientationProvider() = vrApi.gyroscopicOrientationProvider

    /**
     * The threshold and, below, the event interval are passed through unchecked; any range limits
     * are left to vrApi.
     */
    override fun setViewingDirectionChangeThreshold(threshold: Double) {
        vrApi.viewingDirectionChangeThreshold = threshold
    }

    override fun getViewingDirectionChangeThreshold() = vrApi.viewingDirectionChangeThreshold

    override fun setViewingDirectionChangeEventInterval(seconds: Double) {
        vrApi.viewingDirectionChangeEventInterval = seconds
    }

    override fun getViewingDirectionChangeEventInterval() = vrApi.viewingDirectionChangeEventInterval
}
