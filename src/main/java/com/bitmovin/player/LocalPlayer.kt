/*
 * Plays one source at a time on this device with ExoPlayer and turns ExoPlayer's callbacks into
 * the player's events on the shared emitter. load unloads the previous source, builds a media
 * source and prepares it paused. The state listener then emits Ready once per source, starts
 * playback when autoplay is on, and reports stalls and the end of playback. Audio and subtitle
 * tracks come from ExoPlayer's mapped track groups in updateTracks, and select applies choices by
 * rewriting the track selector's parameters. unload clears all per-source state together, and
 * destroy calls it before releasing ExoPlayer.
 */
package com.bitmovin.player

import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.bitmovin.player.api.event.data.AudioAddedEvent
import com.bitmovin.player.api.event.data.AudioChangedEvent
import com.bitmovin.player.api.event.data.CueEnterEvent
import com.bitmovin.player.api.event.data.CueExitEvent
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent
import com.bitmovin.player.api.event.data.PlayingEvent
import com.bitmovin.player.api.event.data.ReadyEvent
import com.bitmovin.player.api.event.data.RenderFirstFrameEvent
import com.bitmovin.player.api.event.data.SourceLoadEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.api.event.data.StallEndedEvent
import com.bitmovin.player.api.event.data.StallStartedEvent
import com.bitmovin.player.api.event.data.SubtitleAddedEvent
import com.bitmovin.player.api.event.data.SubtitleChangedEvent
import com.bitmovin.player.api.event.data.SubtitleRemovedEvent
import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent
import com.bitmovin.player.api.event.data.VideoSizeChangedEvent
import com.bitmovin.player.buffer.BufferController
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
import com.bitmovin.player.config.track.Cue
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.SubtitleTrackController
import com.bitmovin.player.core.ads.AdService
import com.bitmovin.player.core.buffer.ThumbnailService
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.core.vr.VrService
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.bitmovin.player.exoplayer.metadata.toBitmovinMetadataEvent
import com.bitmovin.player.media.roles.isForced
import com.bitmovin.player.media.roles.toMediaTrackRoles
import com.bitmovin.player.media.source.MediaSourceProvider
import com.bitmovin.player.vr.VrApiDelegate
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.video.VideoSize

/**
 * The player on this device: plays a source with ExoPlayer and dispatches the player events on the
 * shared emitter. Playback commands and times come from the local [PlaybackControl] and [TimeService].
 */
internal class LocalPlayer(
    private val exoPlayer: ExoPlayerAdapter,
    private val eventEmitter: EventEmitter,
    configService: ConfigurationSource,
    private val deficiencyService: DeficiencyService,
    private val mediaSourceProvider: MediaSourceProvider,
    playbackService: PlaybackControl,
    timeService: TimeService,
    bufferService: BufferController,
    private val thumbnailService: ThumbnailService,
    internal val vrService: VrService,
    private val adService: AdService,
) : ServicePlayer(configService, playbackService, timeService, bufferService) {
    /**
     * Read through the adapter on each access.
     */
    private val player get() = exoPlayer.player
    private val trackSelector get() = exoPlayer.trackSelector
    /**
     * Low-latency control acts on this player, with its own stall state and time; the last
     * argument is false here and true in the cast player.
     */
    override val lowLatencyApi = LowLatencyApiImpl(this, ::isStalled, ::getCurrentTime) { false }
    override val vrApi = VrApiDelegate(vrService)

    /**
     * Non-null only while a source is loaded; unload, resume, addSubtitle and updateTracks test
     * it.
     */
    private var sourceItem: SourceItem? = null
    /**
     * Set by the first STATE_READY of the current source, so Ready and autoplay happen once per
     * source.
     */
    private var ready = false
    /**
     * True between StallStarted and StallEnded, so each stall is reported once.
     */
    private var stalled = false
    private var audioTracks = listOf<AudioTrack>()
    private var audio: AudioTrack? = null
    private var subtitleTracks = listOf<SubtitleTrack>()
    private var subtitle: SubtitleTrack? = null
    // The ids of the text groups announced for the source, removed tracks too (they stay removed).
    private val announcedSubtitles = mutableSetOf<String?>()
    /**
     * Maps each ExoPlayer cue now shown to the cue sent in its enter event, so the exit event
     * carries the same object.
     */
    private val activeCues = mutableMapOf<com.google.android.exoplayer2.text.Cue, Cue>()

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) = onStateChanged(state)

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only the start of playing dispatches an event; a change to not playing sends nothing
            // here.
            if (isPlaying) eventEmitter.dispatchEvent(PlayingEvent())
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) =
            updateTracks()

        override fun onPlayerError(error: ExoPlaybackException) {
            // A TYPE_SOURCE error reports 2001 and any other type reports 2000; the cause's
            // message is preferred over the exception's own.
            val code = if (error.type == ExoPlaybackException.TYPE_SOURCE) SOURCE_ERROR else PLAYBACK_ERROR
            deficiencyService.report(code, error.cause?.message ?: error.message, arrayOf())
        }

        override fun onRenderedFirstFrame() = eventEmitter.dispatchEvent(RenderFirstFrameEvent())

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.height > 0) {
                // The width is scaled by the pixel ratio before dividing: 1440 × 1.333 / 1080
                // gives about 1.78. A zero height skips the event, so no ratio is computed from
                // it.
                val ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                eventEmitter.dispatchEvent(VideoSizeChangedEvent(ratio))
            }
        }

        // ExoPlayer passes the full list of cues shown now, and updateCues compares it with
        // activeCues.
        override fun onCues(cues: MutableList<com.google.android.exoplayer2.text.Cue>) = updateCues(cues)

        override fun onMetadata(metadata: Metadata) {
            // Empty metadata is dropped; the event is stamped with the current playback time.
            if (metadata.length() > 0) eventEmitter.dispatchEvent(metadata.toBitmovinMetadataEvent(currentTime))
        }
    }

    private val analyticsListener = object : com.google.android.exoplayer2.analytics.AnalyticsListener {
        // Each new video format fed to the decoder is reported as a quality change, even when only
        // fields other than the bitrate differ.
        override fun onVideoInputFormatChanged(
            eventTime: com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: com.google.android.exoplayer2.decoder.DecoderReuseEvaluation?,
        ) = eventEmitter.dispatchEvent(VideoPlaybackQualityChangedEvent(format.toVideoQuality()))
    }

    init {
        player.addListener(listener)
        player.addAnalyticsListener(analyticsListener)
        // Applies the bitrate limit at construction, after the listeners are registered.
        setup(configService.getConfiguration())
    }

    /**
     * Resumes after the app returns: a source that ExoPlayer dropped meanwhile (after an error) is
     * prepared again.
     */
    fun resume() {
        // Acts only when a source is loaded and ExoPlayer sits idle; otherwise resume does
        // nothing.
        if (sourceItem != null && player.playbackState == Player.STATE_IDLE) player.prepare()
    }

    // The configuration's limit is in bps, the API's in kbps.
    override fun setup(playerConfiguration: PlayerConfiguration) {
        // The bps value goes to the track selector unchanged, skipping the kbps conversion in
        // setMaxSelectableVideoBitrate.
        playerConfiguration.adaptationConfiguration?.let { setMaxVideoBitrate(it.maxSelectableVideoBitrate) }
    }

    /**
     * Loads the first item of the configuration, after unloading the current one. Playback starts
     * on Ready when autoplay is enabled.
     *
     * @throws PlayerException when no media source can be built for the item.
     */
    override fun load(sourceConfiguration: SourceConfiguration) {
        // Unloading first clears the old tracks, cues and flags and dispatches SourceUnloaded
        // before SourceLoad; it does nothing when no source is loaded.
        unload()
        // A configuration without items ends after the unload and sends no load events.
        val item = sourceConfiguration.firstSourceItem ?: return
        eventEmitter.dispatchEvent(SourceLoadEvent(item))
        val mediaSource = try {
            mediaSourceProvider.createMediaSource(item, exoPlayer.bandwidthMeter, exoPlayer.compositeLoaderFactory)
        } catch (e: Exception) {
            // Any failure while building becomes a PlayerException with code 2001, thrown before
            // sourceItem is set, so the player stays unloaded.
            throw PlayerException(ErrorEvent(SOURCE_ERROR, "Could not load the source: ${e.message}"))
        }
        sourceItem = item
        // The source is prepared paused; playback starts from autoplay on Ready or from a play
        // call.
        player.playWhenReady = false
        // Without a start offset ExoPlayer starts at the default position (of a live stream: near the live edge).
        val startMs = (sourceConfiguration.startOffset * 1000).toLong()
        // A startOffset of 12.5 gives 12500 ms; an offset that truncates to 0 or below uses the
        // overload without a position.
        if (startMs > 0) player.setMediaSource(mediaSource, startMs) else player.setMediaSource(mediaSource)
        player.prepare()
        // SourceLoaded is dispatched straight after prepare, before ExoPlayer reaches the ready
        // state.
        eventEmitter.dispatchEvent(SourceLoadedEvent(item))
    }

    override fun load(sourceItem: SourceItem) = load(SourceConfiguration().apply { addSourceItem(sourceItem) })

    override fun unload() {
        // With nothing loaded the method returns early, so SourceUnloaded is not sent twice.
        if (sourceItem == null) return
        player.stop()
        player.clearMediaItems()
        // Drops the previous source's track overrides and enables every renderer again, including
        // any that setSubtitle(null) turned off.
        trackSelector.parameters = trackSelector.buildUponParameters().clearSelectionOverrides().apply {
            (0 until player.rendererCount).forEach { setRendererDisabled(it, false) }
        }.build()
        sourceItem = null
        ready = false
        stalled = false
        audioTracks = listOf()
        audio = null
        subtitleTracks = listOf()
        subtitle = null
        // Cleared so the next source's text groups are announced again.
        announcedSubtitles.clear()
        // An empty list sends an exit event for each cue still shown.
        updateCues(listOf())
        eventEmitter.dispatchEvent(SourceUnloadedEvent())
    }

    override fun destroy() {
        // Unloading before the listeners are removed still lets the unload dispatch its events;
        // release comes last.
        unload()
        player.removeListener(listener)
        player.removeAnalyticsListener(analyticsListener)
        player.release()
    }

    override fun getThumbnail(time: Double): Thumbnail? = thumbnailService.getThumbnail(time)

    override fun setSurface(surface: Surface?) = if (surface == null) player.clearVideoSurface() else player.setVideoSurface(surface)

    override fun setSurface(surfaceHolder: SurfaceHolder?) = player.setVideoSurfaceHolder(surfaceHolder)

    // Ads are played by the ad service.
    override fun setAdViewGroup(adViewGroup: ViewGroup?) = adService.setAdViewGroup(adViewGroup)

    override fun scheduleAd(adItem: AdItem?) {
        // A null ad item is ignored.
        adItem?.let { adService.scheduleAd(it) }
    }

    override fun skipAd() = adService.skipAd()

    override fun isAd() = adService.isAd()

    /**
     * The kbps value is converted to bps as a Long so it cannot overflow: 5000 becomes 5000000,
     * and anything above Int.MAX_VALUE is capped at that value.
     */
    override fun setMaxSelectableVideoBitrate(maxVideoBitrate: Int) =
        setMaxVideoBitrate((maxVideoBitrate * 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    private fun setMaxVideoBitrate(bps: Int) {
        // Only the bitrate limit changes; the selector's other parameters are kept.
        trackSelector.parameters = trackSelector.buildUponParameters().setMaxVideoBitrate(bps).build()
    }

    // Tracks: one audio track per audio track group, one subtitle track per text track group.

    override fun getAvailableAudio() = audioTracks.toTypedArray()

    override fun getAudio() = audio

    override fun setAudio(id: String?) {
        // The index is valid for select because audioTracks was built in the order of
        // groups(C.TRACK_TYPE_AUDIO); an unknown id is ignored.
        val index = audioTracks.indexOfFirst { it.id == id }
        // audio is not set here; updateTracks picks up the new selection when the tracks change.
        if (index >= 0) select(C.TRACK_TYPE_AUDIO, index, null)
    }

    override fun getAvailableSubtitles() = subtitleTracks.toTypedArray()

    override fun getSubtitle() = subtitle

    /**
     * Selects the subtitle track with the id; an unknown id or null turns subtitles off.
     */
    override fun setSubtitle(id: String?) {
        val old = subtitle
        // A null or unknown id finds no track, so subtitle becomes null.
        subtitle = subtitleTracks.firstOrNull { it.id == id }
        // The group is found through the id of its first format, the same id updateTracks gave the
        // track.
        val index = subtitle?.let { track -> groups(C.TRACK_TYPE_TEXT).indexOfFirst { it.second.getFormat(0).id == track.id } }
        // A missing group passes null and turns the text renderer off; a found group turns it on
        // with all its formats.
        select(C.TRACK_TYPE_TEXT, index?.takeIf { it >= 0 }, null)
        // The event is sent only when the chosen track is a different object, for example null to
        // a track.
        if (old != subtitle) eventEmitter.dispatchEvent(SubtitleChangedEvent(old, subtitle))
    }

    /**
     * Adds a subtitle track to the loaded source; the source is prepared again at its position.
     */
    override fun addSubtitle(track: SubtitleTrack): SubtitleTrackController? {
        // Without a loaded source nothing is added and null is returned.
        val item = sourceItem ?: return null
        item.addSubtitleTrack(track)
        val mediaSource = mediaSourceProvider.createMediaSource(item, exoPlayer.bandwidthMeter, exoPlayer.compositeLoaderFactory)
        // resetPosition is false, so the rebuilt media source replaces the old one at the current
        // position.
        player.setMediaSource(mediaSource, false)
        player.prepare()
        return track.controller
    }

    override fun removeSubtitle(id: String) {
        // Unknown ids are ignored.
        val track = subtitleTracks.firstOrNull { it.id == id } ?: return
        // Removing the selected track turns subtitles off first, so SubtitleChanged is dispatched
        // before SubtitleRemoved.
        if (track == subtitle) setSubtitle(null)
        subtitleTracks = subtitleTracks - track
        eventEmitter.dispatchEvent(SubtitleRemovedEvent(track))
    }

    // Qualities: the formats of the selected track group.

    override fun getAvailableVideoQualities() =
        groupFormats(C.TRACK_TYPE_VIDEO, 0).map { it.toVideoQuality() }.toTypedArray()

    /**
     * Read from the format the video renderer currently plays; null before any video format is
     * known.
     */
    override fun getVideoQuality() = player.videoFormat?.toVideoQuality()

    override fun getPlaybackVideoData() = player.videoFormat?.toVideoQuality()

    /**
     * Video qualities always come from the first video group.
     */
    override fun setVideoQuality(id: String?) = selectQuality(C.TRACK_TYPE_VIDEO, 0, id)

    override fun getAvailableAudioQualities() =
        groupFormats(C.TRACK_TYPE_AUDIO, audioTracks.indexOf(audio)).map { it.toAudioQuality() }.toTypedArray()

    override fun getAudioQuality() = player.audioFormat?.toAudioQuality()

    override fun getPlaybackAudioData() = player.audioFormat?.toAudioQuality()

    /**
     * With no current audio track indexOf gives -1, and selectQuality does nothing.
     */
    override fun setAudioQuality(id: String?) = selectQuality(C.TRACK_TYPE_AUDIO, audioTracks.indexOf(audio), id)

    override fun enableTouchControl() = vrService.enableTouchControl()

    override fun disableTouchControl() = vrService.disableTouchControl()

    override fun enableGyroscope() = vrService.enableGyroscope()

    override fun disableGyroscope() = vrService.disableGyroscope()

    // Ready once per source (then autoplay), stalls while buffering after it, finished at the end.
    private fun onStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // A stall ends on the next ready state, checked before the once-only Ready step.
                if (stalled) {
                    stalled = false
                    eventEmitter.dispatchEvent(StallEndedEvent())
                }
                if (!ready) {
                    ready = true
                    eventEmitter.dispatchEvent(ReadyEvent())
                    // Autoplay is read from the configuration at ready time, not at load.
                    if (configService.getConfiguration().playbackConfiguration?.isAutoplayEnabled == true) play()
                }
            }
            // Buffering counts as a stall only after Ready, while playback is wanted, and once per
            // stall; initial buffering and buffering while paused report none.
            Player.STATE_BUFFERING -> if (ready && player.playWhenReady && !stalled) {
                stalled = true
                eventEmitter.dispatchEvent(StallStartedEvent())
            }
            Player.STATE_ENDED -> {
                // Clearing playWhenReady leaves the player paused at the end, so a later seek does
                // not restart playback by itself.
                player.playWhenReady = false
                eventEmitter.dispatchEvent(PlaybackFinishedEvent())
            }
        }
    }

    /**
     * The first time the groups are known, each audio track is announced, and each text group not
     * announced yet (one added later too); the selected audio track is followed.
     */
    private fun updateTracks() {
        // Track changes while no source is loaded are ignored.
        val item = sourceItem ?: return
        // Audio tracks are built once per source; later changes to the audio groups do not rebuild
        // them.
        if (audioTracks.isEmpty()) {
            audioTracks = groups(C.TRACK_TYPE_AUDIO).map { (_, group) ->
                val format = group.getFormat(0)
                // The label falls back to the language; the id is the first format's id, which
                // setAudio and groupIdOf match on.
                AudioTrack(null, format.label ?: format.language, format.id, false, format.language, format.toMediaTrackRoles())
            }
            audioTracks.forEach { eventEmitter.dispatchEvent(AudioAddedEvent(it)) }
        }
        // add returns false for ids seen before, so each text group is announced once and a
        // removed one never comes back; a track declared on the source item is reused by id, other
        // groups get a new track.
        val added = groups(C.TRACK_TYPE_TEXT).map { it.second.getFormat(0) }.filter { announcedSubtitles.add(it.id) }.map { format ->
            item.subtitleTracks.firstOrNull { it.id == format.id } ?: SubtitleTrack(
                null, format.sampleMimeType, format.label ?: format.language, format.id, false, format.language,
                format.isForced, format.toMediaTrackRoles(),
            )
        }
        subtitleTracks = subtitleTracks + added
        added.forEach { eventEmitter.dispatchEvent(SubtitleAddedEvent(it)) }
        // The selected audio format is mapped back to its group's first-format id to find the
        // matching track.
        val selected = audioTracks.firstOrNull { track -> selectedFormat(C.TRACK_TYPE_AUDIO)?.let { groupIdOf(it) } == track.id }
        if (selected != null && selected != audio) {
            val old = audio
            audio = selected
            // The first audio found is adopted without an event; only later switches dispatch
            // AudioChanged.
            if (old != null) eventEmitter.dispatchEvent(AudioChangedEvent(selected))
        }
    }

    // Cues that appear enter; cues that disappear exit with the cue they entered with.
    private fun updateCues(cues: List<com.google.android.exoplayer2.text.Cue>) {
        (activeCues.keys - cues).forEach { eventEmitter.dispatchEvent(CueExitEvent(activeCues.remove(it)!!)) }
        // Cues are compared by equality, so a cue equal to one already shown is not entered again.
        cues.filter { it !in activeCues }.forEach {
            // The end of a cue is known only when it exits.
            val cue = Cue(currentTime, Double.POSITIVE_INFINITY, it.text?.toString())
            activeCues[it] = cue
            eventEmitter.dispatchEvent(CueEnterEvent(cue))
        }
    }

    /** The (renderer index, group) pairs of the renderers of a track type. */
    private fun groups(trackType: Int) = trackSelector.currentMappedTrackInfo?.let { info ->
        (0 until info.rendererCount).filter { info.getRendererType(it) == trackType }.flatMap { renderer ->
            val groups = info.getTrackGroups(renderer)
            (0 until groups.length).map { renderer to groups[it] }
        }
    } ?: listOf()

    private fun groupFormats(trackType: Int, groupIndex: Int) =
        groups(trackType).getOrNull(groupIndex)?.second?.let { group -> (0 until group.length).map { group.getFormat(it) } }
            ?: listOf()

    // The format selected for the renderer of a track type; it is known before the renderer reads one.
    private fun selectedFormat(trackType: Int) = (0 until player.rendererCount).filter { player.getRendererType(it) == trackType }
        .firstNotNullOfOrNull { player.currentTrackSelections[it]?.getFormat(0) }

    // The id of the audio track (its group's first format) that a playing format belongs to.
    private fun groupIdOf(format: Format) = groups(C.TRACK_TYPE_AUDIO).firstOrNull { (_, group) -> group.indexOf(format) >= 0 }
        ?.second?.getFormat(0)?.id

    /**
     * Restricts the renderer of a track type to one group (all its qualities, or the one at
     * [trackIndex]); a null group turns the renderer off.
     */
    private fun select(trackType: Int, groupIndex: Int?, trackIndex: Int?) {
        // Before ExoPlayer has mapped the tracks there is nothing to select.
        val info = trackSelector.currentMappedTrackInfo ?: return
        val builder = trackSelector.buildUponParameters()
        // For a null group the first group of the type still names the renderer to turn off; with
        // no group of that type nothing changes.
        val (renderer, group) = groups(trackType).getOrNull(groupIndex ?: 0) ?: return
        val groups = info.getTrackGroups(renderer)
        if (groupIndex == null) {
            builder.setRendererDisabled(renderer, true)
        } else {
            // Without a track index every format of the group is allowed, so a group of 4 gives
            // tracks 0 to 3 and adaptation stays within it.
            val tracks = trackIndex?.let { intArrayOf(it) } ?: IntArray(group.length) { it }
            builder.setRendererDisabled(renderer, false)
                .setSelectionOverride(renderer, groups, DefaultTrackSelector.SelectionOverride(groups.indexOf(group), *tracks))
        }
        // Assigning new parameters makes the selector choose tracks again.
        trackSelector.parameters = builder.build()
    }

    // An unknown quality id goes back to the automatic choice among the group's qualities.
    private fun selectQuality(trackType: Int, groupIndex: Int, id: String?) {
        // A negative group index, which means no current audio track, does nothing.
        if (groupIndex < 0) return
        val index = groupFormats(trackType, groupIndex).indexOfFirst { it.id == id }
        // For formats with ids v1, v2 and v3, the id v2 gives index 1 and pins that single format.
        select(trackType, groupIndex, index.takeIf { it >= 0 })
    }

    /**
     * A negative frame rate, ExoPlayer's unset value of -1, becomes 0.
     */
    private fun Format.toVideoQuality() =
        VideoQuality(id, label, bitrate, codecs, frameRate.coerceAtLeast(0f), width, height)

    private fun Format.toAudioQuality() = AudioQuality(id, label, bitrate, codecs)

    private companion object {
        // Reported through the deficiency service for every ExoPlayer error that is not a source
        // error.
        const val PLAYBACK_ERROR = 2000
        // Used for ExoPlayer source errors and for media sources that fail to build in load.
        const val SOURCE_ERROR = 2001
    }
}
