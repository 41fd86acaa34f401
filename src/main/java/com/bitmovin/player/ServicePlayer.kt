package com.bitmovin.player

import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.buffer.AnalyticsService
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.media.PlaybackControl

/**
 * What the local and the cast player share: playback, times, buffer and configuration come from
 * their services, local or remote.
 */
internal abstract class ServicePlayer(
    protected val configService: ConfigurationSource,
    protected val playbackService: PlaybackControl,
    protected val timeService: TimeService,
    protected val bufferService: AnalyticsService,
) : PlayerAPI {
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

    override fun getDroppedVideoFrames() = playbackService.getDroppedFrameCount()

    override fun getCurrentTime() = timeService.getCurrentTime()

    override fun getDuration() = timeService.getDuration()

    override fun getTimeShift() = timeService.getTimeShift()

    override fun getMaxTimeShift() = timeService.getMaxTimeShift()

    override fun getConfig(): PlayerConfiguration = configService.getConfiguration()

    override fun getBuffer(): BufferApi = bufferService

    override fun getVideoBufferLength() = bufferService.getVideoBufferLength()

    override fun getAudioBufferLength() = bufferService.getAudioBufferLength()
}
