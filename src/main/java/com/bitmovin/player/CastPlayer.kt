/*
 * Drives playback on a cast receiver behind the common ServicePlayer interface. Playback, times
 * and buffer go through the services passed to ServicePlayer, subtitles through the subtitle
 * service, and loading through CastLoader for the current session. Audio state is kept here from
 * cast channel messages: each player-state message updates the current audio, and both the
 * session's first ready state and each loaded source ask the receiver for its tracks. A stopped
 * session clears that state. destroy removes the four listeners that init registers, while
 * surface, ad, quality and VR calls either do nothing or return empty values.
 */
package com.bitmovin.player

import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.bitmovin.player.api.event.data.CastStoppedEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.buffer.BufferController
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.cast.remote.remoteMediaClient
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.SubtitleTrackController
import com.bitmovin.player.core.ads.SubtitleService
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.services.cast.event.data.GetAvailableAudioEvent
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent
import com.bitmovin.player.util.cast.isConnected
import com.bitmovin.player.vr.NoOpVrApi
import com.google.android.gms.cast.framework.CastContext

/**
 * The player on the cast receiver: playback, times, buffer and subtitles come from the remote
 * services, which talk to the receiver; its audio tracks from the receiver's messages. Surfaces,
 * ads, qualities and VR stay on this device, so here they do nothing.
 */
internal class CastPlayer(
    private val castContext: CastContext,
    configService: ConfigurationSource,
    playbackService: PlaybackControl,
    timeService: TimeService,
    bufferService: BufferController,
    private val subtitleService: SubtitleService,
    private val castChannel: CastChannel,
    private val castLoader: CastLoader,
    localPlayer: LocalPlayer,
    private val eventEmitter: EventEmitter,
) : ServicePlayer(configService, playbackService, timeService, bufferService) {
    /**
     * Looked up on each access instead of being held in a field.
     */
    private val castManager get() = BitmovinCastManager.getInstance()
    /**
     * Low-latency control acts on the local player, while the stall state and current time come
     * from this cast player; the last argument is true here and false in LocalPlayer.
     */
    override val lowLatencyApi = LowLatencyApiImpl(localPlayer, ::isStalled, ::getCurrentTime) { true }
    override val vrApi = NoOpVrApi()
    /**
     * The latest audio reported by the receiver; null until the first player-state message and
     * after a session stops.
     */
    private var audio: AudioTrack? = null
    /**
     * Replaced as a whole by each answer to getAvailableAudio.
     */
    private var availableAudio = arrayOf<AudioTrack>()
    /**
     * Makes only the first ready state of a session send the request; onCastStopped resets it.
     */
    private var audioRequested = false

    init {
        // The listeners are bound method references, and destroy passes references to the same
        // methods of the same instance, which compare equal.
        castChannel.addEventListener(PlayerStateEvent::class, ::onPlayerState)
        castChannel.addEventListener(SourceLoadedEvent::class, ::onSourceLoaded)
        castChannel.addEventListener(GetAvailableAudioEvent::class, ::onAvailableAudio)
        eventEmitter.addEventListener(CastStoppedEvent::class, ::onCastStopped)
    }

    /** The receiver's audio; its first ready state asks for its audio tracks. */
    private fun onPlayerState(event: PlayerStateEvent) {
        // Every state message overwrites the audio, including those sent before the receiver is
        // ready.
        audio = event.playerState.audio
        if (event.playerState.isReady && !audioRequested) {
            audioRequested = true
            castChannel.sendCommand("getAvailableAudio")
        }
    }

    /**
     * Sent on every loaded source whatever audioRequested says, so a new source's tracks are
     * fetched as well.
     */
    private fun onSourceLoaded(event: SourceLoadedEvent) = castChannel.sendCommand("getAvailableAudio")

    private fun onAvailableAudio(event: GetAvailableAudioEvent) {
        availableAudio = event.audioTracks
    }

    /** The next session starts without audio and asks again once its receiver is ready. */
    private fun onCastStopped(event: CastStoppedEvent) {
        audio = null
        availableAudio = arrayOf()
        audioRequested = false
    }

    /**
     * Asks the cast manager each time it is called.
     */
    fun isCastAvailable(): Boolean = castManager.isCastAvailable

    /** A cast session is connected. */
    val isCastReady: Boolean
        get() = isConnected(castContext.sessionManager.currentCastSession)

    /** The receiver of the connected session has media. */
    fun isCasting(): Boolean = isCastReady && castContext.remoteMediaClient?.mediaStatus != null

    /** Offers the cast devices, or the controls of the connected one. */
    fun castVideo() {
        // Which dialog appears depends on whether a session is already connected.
        castManager.showDialog()
    }

    fun castStop() = castManager.disconnect()

    // The configuration is the player's, kept by the configuration service.
    override fun setup(playerConfiguration: PlayerConfiguration) {
    }

    override fun load(sourceConfiguration: SourceConfiguration) {
        val session = castContext.sessionManager.currentCastSession
        // Without a connected session nothing is loaded and no error is raised.
        if (!isConnected(session)) return
        // Autoplay is on only when the configuration says true; a missing playback configuration
        // counts as off.
        val autoplay = configService.getConfiguration().playbackConfiguration?.isAutoplayEnabled == true
        // force is true, so the source is loaded even when the receiver already plays the same
        // content; the offset comes from the configuration, the speed from the playback service.
        castLoader.load(
            session, autoplay, playbackService.getPlaybackSpeed(), sourceConfiguration.startOffset,
            sourceConfiguration.startOffsetTimelineReference, true
        )
    }

    /**
     * Wraps the single item in a fresh configuration and loads it like any other.
     */
    override fun load(sourceItem: SourceItem) = load(SourceConfiguration().apply { addSourceItem(sourceItem) })

    override fun unload() {
        // Stops the receiver's media only while a session is connected; without one the call does
        // nothing.
        if (isCastReady) castContext.remoteMediaClient?.stop()
    }

    // The remote services are stopped by the player.
    override fun destroy() {
        // Without these removals the channel and emitter would keep calling into this instance
        // after it is destroyed.
        castChannel.removeEventListener(PlayerStateEvent::class, ::onPlayerState)
        castChannel.removeEventListener(SourceLoadedEvent::class, ::onSourceLoaded)
        castChannel.removeEventListener(GetAvailableAudioEvent::class, ::onAvailableAudio)
        eventEmitter.removeEventListener(CastStoppedEvent::class, ::onCastStopped)
    }

    /**
     * No thumbnails are offered while casting.
     */
    override fun getThumbnail(time: Double): Thumbnail? = null

    override fun setSurface(surface: Surface?) {
    }

    override fun setSurface(surfaceHolder: SurfaceHolder?) {
    }

    override fun setAdViewGroup(adViewGroup: ViewGroup?) {
    }

    override fun scheduleAd(adItem: AdItem?) {
    }

    override fun skipAd() {
    }

    /**
     * Ads run only on the local device, so the receiver never reports one.
     */
    override fun isAd() = false

    // The receiver chooses its qualities itself.
    override fun setMaxSelectableVideoBitrate(maxVideoBitrate: Int) {
    }

    override fun getAvailableVideoQualities() = arrayOf<VideoQuality>()

    override fun getVideoQuality(): VideoQuality? = null

    override fun getPlaybackVideoData(): VideoQuality? = null

    override fun setVideoQuality(id: String?) {
    }

    override fun getAvailableAudioQualities() = arrayOf<AudioQuality>()

    override fun getAudioQuality(): AudioQuality? = null

    override fun getPlaybackAudioData(): AudioQuality? = null

    override fun setAudioQuality(id: String?) {
    }

    /**
     * The command goes to the receiver; getAudio changes only when a later player-state message
     * reports the new audio.
     */
    override fun setAudio(id: String?) = castChannel.sendCommand("setAudio", id)

    override fun getAudio() = audio

    /**
     * Empty until the receiver answers getAvailableAudio, and again after a session stops.
     */
    override fun getAvailableAudio() = availableAudio

    override fun setSubtitle(id: String?) = subtitleService.setSubtitle(id)

    override fun getSubtitle() = subtitleService.getSubtitle()

    override fun getAvailableSubtitles() = subtitleService.getAvailableSubtitles()

    override fun removeSubtitle(id: String) = subtitleService.removeSubtitle(id)

    /**
     * The subtitle service sends the track; the caller gets back the controller the track carries.
     */
    override fun addSubtitle(track: SubtitleTrack): SubtitleTrackController? {
        subtitleService.addSubtitle(track)
        return track.controller
    }

    override fun enableTouchControl() {
    }

    override fun disableTouchControl() {
    }

    override fun enableGyroscope() {
    }

    override fun disableGyroscope() {
    }
}
