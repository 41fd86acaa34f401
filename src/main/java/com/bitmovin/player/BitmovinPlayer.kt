package com.bitmovin.player

import android.content.Context
import android.os.Handler
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.api.RemoteControlAPI
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.api.event.EventHandler
import com.bitmovin.player.api.event.data.DestroyEvent
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.SubtitleTrackController
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider
import com.bitmovin.player.di.createModules
import com.bitmovin.player.di.newKoinApplication
import com.bitmovin.player.di.isLoaded
import com.bitmovin.player.di.ModuleFactory
import com.bitmovin.player.di.PlayerQualifier
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.playback.LicenseStatusProvider
import com.bitmovin.player.analytics.AnalyticsService
import com.bitmovin.player.service.network.NetworkService
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.core.live.ClockSource
import com.bitmovin.player.core.ads.AdService
import com.bitmovin.player.buffer.BufferController
import com.bitmovin.player.core.buffer.ThumbnailService
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.core.vr.VrService
import com.bitmovin.player.service.drm.DrmService
import com.bitmovin.player.service.media.render.RenderService
import com.bitmovin.player.service.media.overlay.OverlayService
import com.bitmovin.player.service.remote.CastSessionService
import com.bitmovin.player.cast.remote.CastSessionController
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Main Bitmovin player class providing an interface to control playback and deploy customizations/callbacks/etc.
 *
 * @param context Android context which the player will run in.
 */

open class BitmovinPlayer
/**
 * Protected so only subclasses can choose playerIntendedToUseCast; the public constructor always
 * passes true.
 */
protected constructor(
    private val context: Context,
    playerConfiguration: PlayerConfiguration,
    private val playerIntendedToUseCast: Boolean
) : PlayerAPI,
    EventHandler,
    RemoteControlAPI {

    private var destroyed = false
    private var stopped = false
    // Exact class comparison, so only CastBitmovinPlayer itself counts as the cast variant; any
    // other subclass gets the regular player module and resolves the AnalyticsService.
    private val isCastVariant = this::class == CastBitmovinPlayer::class

    // Each player instance owns its own module set and Koin application; nothing is shared between
    // instances.
    private val moduleFactory: ModuleFactory = createModules()
    private val playerModule: Module = if (isCastVariant) {
        moduleFactory.createCastPlayerModule()
    } else {
        moduleFactory.createPlayerModule()
    }

    private val koinApplication: KoinApplication = newKoinApplication {
        androidContext(context)
        modules(playerModule)
    }

    private var castPlayer: CastPlayer? = null
    private var castSession: CastSessionScope? = null
    private var castModule: Module? = null

    // These lookups depend on koinApplication, so they must stay below it in declaration order.
    private val handler = koinApplication.koin.get<Handler>()
    private val eventEmitter: EventEmitter = koinApplication.koin.get<EventEmitter>()
    // The configuration is stored during construction, so isCastEnabled in the init block already
    // sees it.
    private val configManager = koinApplication.koin.get<ConfigurationSource>().also {
        it.setConfiguration(playerConfiguration)
    }

    private val errorReporter: DeficiencyService = koinApplication.koin.get<DeficiencyService>()
    private val playbackService: LicenseStatusProvider = koinApplication.koin.get<LicenseStatusProvider>()
    // The cast variant never resolves AnalyticsService; stopServices relies on the null-safe call.
    private val analyticsService: AnalyticsService? = if (isCastVariant) {
        null
    } else {
        koinApplication.koin.get<AnalyticsService>()
    }
    private val networkService: NetworkService = koinApplication.koin.get<NetworkService>()
    private val localPlayer = koinApplication.koin.get<LocalPlayer>()

    private val bufferApi = BufferApiImpl(this)

    // Lambdas and method references read live state on each call rather than capturing values now.
    private val lowLatencyApi: LowLatencyApi = LowLatencyApiImpl(
        localPlayer,
        { isStalled() },
        { getCurrentTime() },
        this::isCasting
    )

    private val vrApi: VrApi = VrApiImpl(
        localPlayer,
        { getCurrentTime() },
        { getVolume().toDouble() },
        this::isCasting
    )

    // Runs after all property initializers above; the error listener must be registered before any
    // cast setup can emit errors.
    init {
        eventEmitter.addEventListener(ErrorEvent::class, ::onError)
        // Cast starts only when the configuration enables it and BitmovinCastManager was
        // initialized beforehand; otherwise it can start later through setup.
        if (isCastEnabled() && BitmovinCastManager.isInitialized()) {
            initCast()
        }
    }

    // Returns null after destroy even though the configuration is still held.
    override fun getConfig(): PlayerConfiguration? =
        if (destroyed) null else configManager.getConfiguration()

    // Reports false after destroy instead of querying the released local player.
    override fun isLive(): Boolean = !destroyed && localPlayer.isLive()

    override fun getCatchupConfiguration(): LowLatencySynchronizationConfiguration? =
        lowLatencyApi.catchupConfiguration

    override fun getFallbackConfiguration(): LowLatencySynchronizationConfiguration? =
        lowLatencyApi.fallbackConfiguration

    override fun getTargetLatency(): Double = lowLatencyApi.targetLatency

    override fun getLatency(): Double = lowLatencyApi.latency

    override fun getThumbnail(time: Double): Thumbnail? {
        if (destroyed) return null
        return localPlayer.getThumbnail(time)
    }

    override fun getBuffer(): BufferApi = bufferApi

    override fun getLowLatency(): LowLatencyApi = lowLatencyApi

    override fun getVr(): VrApi = vrApi

    // Both players preload so that switching to cast does not start from an empty state.
    override fun preload() {
        if (destroyed) return
        localPlayer.preload()
        castPlayer?.preload()
    }

    /**
     * Returns `true` if the player is not destroyed and its cast player reports that Cast is available, else `false`.
     */
    override fun isCastAvailable(): Boolean = !destroyed && castPlayer?.isCastAvailable() == true

    /**
     * Returns `true` if the player is actively playing on a Cast device, else `false`.
     */
    override fun isCasting(): Boolean = !destroyed && (castPlayer?.isCasting() == true)

    /**
     * Returns `true` if the user has started the playback, but the stream is not yet ready to be played due to buffering.
     */
    override fun isStalled(): Boolean = getCurrentPlayer()?.isStalled ?: false

    /**
     * Sets up the player with the given configuration. Passing `null` will use default values.
     */
    override fun setup(playerConfiguration: PlayerConfiguration?) {
        if (destroyed) return
        // Null falls back to a default configuration, which is then stored as the current one.
        val config = playerConfiguration ?: PlayerConfiguration()

        configManager.setConfiguration(config)

        try {
            localPlayer.setup(config)
            // Creates or reuses the cast player and applies the same configuration. If cast is
            // disabled now, any existing cast player, session and module are torn down.
            if (isCastEnabled() && BitmovinCastManager.isInitialized()) {
                initCast().setup(config)
            } else {
                unloadCast()
            }
        } catch (e: PlayerException) {
            errorReporter.report(e.errorEvent)
        }
    }

    /**
     * Loads a new media resource into the player.
     *
     * @param sourceConfiguration Configuration to load into the player.
     */
    @Deprecated(message = "Use load(SourceItem) instead")
    override fun load(sourceConfiguration: SourceConfiguration) {
        if (destroyed) return
        // The source configuration is stored before loading, so it is kept even if load throws.
        configManager.setSourceConfiguration(sourceConfiguration)

        try {
            localPlayer.load(sourceConfiguration)
            castPlayer?.load(sourceConfiguration)
        } catch (e: PlayerException) {
            errorReporter.report(e.errorEvent)
        }
    }

    /**
     * Loads the given source item, using its start offset options.
     *
     * @param sourceItem Source item to load into the player.
     */
    override fun load(sourceItem: SourceItem) {
        // Wraps the single item with its start offset options; the destroyed check happens in the
        // delegated load.
        val configuration = SourceConfiguration()
        configuration.startOffset = sourceItem.options.startOffset
        configuration.startOffsetTimelineReference = sourceItem.options.startOffsetTimelineReference
        configuration.addSourceItem(sourceItem)
        load(configuration)
    }

    /**
     * Unloads a media resource and clears the media stack but does not destroy the player.
     * This lets you set up a new and independent playback session later on with another call to [load].
     */
    override fun unload() {
        if (destroyed) return
        localPlayer.unload()
        castPlayer?.unload()
    }

    /**
     * Lets you add a listener to an event triggered by the player.
     *
     * @param listener Listener to register.
     */
    override fun addEventListener(listener: EventListener<*>?) {
        // Null listeners and calls after destroy are silently ignored.
        if (destroyed) return
        if (listener != null) {
            eventEmitter.addEventListener(listener)
        }
    }

    /**
     * Lets you remove a listener from an event triggered by the player.
     * @param listener Listener to remove.
     */
    override fun removeEventListener(listener: EventListener<*>?) {
        if (destroyed) return
        if (listener != null) {
            eventEmitter.removeEventListener(listener)
        }
    }

    /**
     * Starts the playback.
     */
    override fun play() {
        getPlaybackPlayer()?.play()
    }

    /**
     * Pauses the playback.
     */
    override fun pause() {
        getPlaybackPlayer()?.pause()
    }

    /**
     * Changes the playback position to the desired target time.
     *
     * @param time Position to seek to (in seconds).
     */
    override fun seek(time: Double) {
        getPlaybackPlayer()?.seek(time)
    }

    /**
     * Shifts the playback position of a live stream by the given offset.
     *
     * @param offset time offset for the new timeline
     */
    override fun timeShift(offset: Double) {
        // Time shifting follows the current player, so it applies to the cast player only while
        // casting.
        getCurrentPlayer()?.timeShift(offset)
    }

    /**
     * Mutes the player audio.
     */
    override fun mute() {
        getPlaybackPlayer()?.mute()
    }

    /**
     * Unmutes the player audio.
     */
    override fun unmute() {
        getPlaybackPlayer()?.unmute()
    }

    /**
     * Adds a subtitle track.
     *
     * @param subtitle - [SubtitleTrack] to be added to the player.
     */
    override fun addSubtitle(subtitle: SubtitleTrack): SubtitleTrackController? {
        return getCurrentPlayer()?.addSubtitle(subtitle)
    }

    /**
     * Removes a subtitle track.
     * @param trackID subtitle track id
     */
    override fun removeSubtitle(trackID: String) {
        if (destroyed) return
        // The cast player is updated only while casting, but the local player always is.
        if (isCasting()) {
            castPlayer?.removeSubtitle(trackID)
        }
        localPlayer.removeSubtitle(trackID)
    }

    /**
     * Sets the player volume.
     * @param volume Volume to set.
     */
    override fun setVolume(volume: Int) {
        getPlaybackPlayer()?.setVolume(volume)
    }

    /**
     * Sets a surface holder for the player where all the rendered frames are going to be presented.
     * @param surfaceHolder a surface holder
     */
    override fun setSurface(surfaceHolder: SurfaceHolder?) {
        if (destroyed) return
        localPlayer.setSurface(surfaceHolder)
    }

    /**
     * Sets a surface for the player where all the rendered frames are going to be presented.
     */
    override fun setSurface(surface: Surface?) {
        if (destroyed) return
        localPlayer.setSurface(surface)
    }

    /**
     * Registers a view group for advertisement content.
     * @param adViewGroup a view group
     */
    override fun setAdViewGroup(adViewGroup: ViewGroup?) {
        if (destroyed) return
        localPlayer.setAdViewGroup(adViewGroup)
    }

    /**
     * Changes the current audio track for the fetched stream.
     *
     * @param trackId an audio track id
     */
    override fun setAudio(trackId: String?) {
        getCurrentPlayer()?.setAudio(trackId)
    }

    /**
     * Changes the current audio quality for the fetched stream.
     *
     * @param qualityID an audio quality id
     */
    override fun setAudioQuality(qualityID: String?) {
        getCurrentPlayer()?.setAudioQuality(qualityID)
    }

    /**
     * Sets the configuration for the catchup for the player.
     *
     * @param catchupConfiguration The catchup configuration used to adjust catchup targets.
     */
    override fun setCatchupConfiguration(catchupConfiguration: LowLatencySynchronizationConfiguration?) {
        lowLatencyApi.catchupConfiguration = catchupConfiguration
    }

    /**
     * Sets the configuration for the fallback for the player.
     *
     * @param fallbackConfiguration The fallback configuration used to adjust fallback targets.
     */
    override fun setFallbackConfiguration(fallbackConfiguration: LowLatencySynchronizationConfiguration?) {
        lowLatencyApi.fallbackConfiguration = fallbackConfiguration
    }

    /**
     * Sets the target latency for the player.
     *
     * @param latency The target latency during playback.
     */
    override fun setTargetLatency(latency: Double) {
        lowLatencyApi.targetLatency = latency
    }

    /**
     * Changes the video quality of the fetched stream.
     *
     * @param qualityID A video quality ID.
     */
    override fun setVideoQuality(qualityID: String?) {
        getCurrentPlayer()?.setVideoQuality(qualityID)
    }

    /**
     * Places a limit on the maximum selectable video bitrate.
     *
     * @param maxSelectableVideoBitrate The greatest allowed video bitrate.
     */
    override fun setMaxSelectableVideoBitrate(maxSelectableVideoBitrate: Int) {
        if (destroyed) return
        if (isCasting()) {
            castPlayer?.setMaxSelectableVideoBitrate(maxSelectableVideoBitrate)
        }
        localPlayer.setMaxSelectableVideoBitrate(maxSelectableVideoBitrate)
    }

    /**
     * Sets the playback speed, where `1` is the default playback speed.
     *
     * @param speed A playback speed.
     */
    override fun setPlaybackSpeed(speed: Float) {
        if (destroyed) return
        // Unlike removeSubtitle, the speed goes to the cast player whenever one exists, casting or
        // not.
        castPlayer?.setPlaybackSpeed(speed)
        localPlayer.setPlaybackSpeed(speed)
    }

    override fun setStereo(stereo: Boolean) {
        getVr().isStereo = stereo
    }

    /**
     * Changes the current subtitle track for the fetched stream/s.
     *
     * @param trackId a subtitle track id
     */
    override fun setSubtitle(trackId: String?) {
        getCurrentPlayer()?.setSubtitle(trackId)
    }

    /**
     * Initiates casting video to other devices in range.
     */
    override fun castVideo() {
        if (destroyed) return
        castPlayer?.castVideo()
    }

    /**
     * Stops casting to the remote device.
     */
    override fun castStop() {
        if (destroyed) return
        castPlayer?.castStop()
    }

    /**
     * Skips the ad currently being played.
     */
    override fun skipAd() {
        getCurrentPlayer()?.skipAd()
    }

    /**
     * Schedules an ad for playback.
     *
     * @param adItem The ad item to schedule.
     */
    override fun scheduleAd(adItem: AdItem) {
        getCurrentPlayer()?.scheduleAd(adItem)
    }

    /**
     * Gets the current playback time of a given media stream.
     */
    override fun getCurrentTime(): Double {
        // NEGATIVE_INFINITY is the sentinel when destroyed; callers cannot tell it from a real
        // value by sign alone.
        return getCurrentPlayer()?.currentTime ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Returns `true` if the player is currently playing an ad; otherwise `false`.
     */
    override fun isAd(): Boolean = getCurrentPlayer()?.isAd ?: false

    /**
     * Gets the total duration of a given media stream.
     */
    override fun getDuration(): Double {
        return getCurrentPlayer()?.duration ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Returns an array of all available subtitle tracks.
     */
    override fun getAvailableSubtitles(): Array<SubtitleTrack> =
        getCurrentPlayer()?.availableSubtitles ?: arrayOf()

    /**
     * Returns the subtitle which is loaded/playing in the player.
     */
    override fun getSubtitle(): SubtitleTrack? = getCurrentPlayer()?.subtitle

    /**
     * Returns the audio track which is loaded/playing in the player.
     */
    override fun getAudio(): AudioTrack? = getCurrentPlayer()?.audio

    /**
     * Returns an array of all available audio tracks.
     */
    override fun getAvailableAudio(): Array<AudioTrack> =
        getCurrentPlayer()?.availableAudio ?: arrayOf()

    /**
     * Returns the current audio quality.
     */
    override fun getAudioQuality(): AudioQuality? = getCurrentPlayer()?.audioQuality

    /**
     * Returns an array of all available audio qualities.
     */
    override fun getAvailableAudioQualities(): Array<AudioQuality> =
        getCurrentPlayer()?.availableAudioQualities ?: arrayOf()

    /**
     * Gets the current playback speed of a given media stream.
     */
    override fun getPlaybackSpeed(): Float = getCurrentPlayer()?.playbackSpeed ?: Float
        .NEGATIVE_INFINITY

    /**
     * Gets the current volume of the player.
     */
    override fun getVolume(): Int = getPlaybackPlayer()?.volume ?: Int.MIN_VALUE

    /**
     * Returns `true` when the current player volume is muted.
     */
    override fun isMuted(): Boolean = getPlaybackPlayer()?.isMuted ?: false

    /**
     * Returns `true` if the media stream is playing.
     */
    override fun isPlaying(): Boolean = getPlaybackPlayer()?.isPlaying ?: false

    /**
     * Returns `true` if the media stream is paused.
     */
    override fun isPaused(): Boolean = getPlaybackPlayer()?.isPaused ?: false

    /**
     * Returns the maximum duration up to which it is possible to timeshift.
     */
    override fun getMaxTimeShift(): Double {
        // Same NEGATIVE_INFINITY sentinel as getCurrentTime when the player is destroyed.
        return getCurrentPlayer()?.maxTimeShift ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Returns the timeshift property of the player.
     */
    override fun getTimeShift(): Double {
        return getCurrentPlayer()?.timeShift ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Gets the information about the currently played audio quality segment
     * like the audio ID or the bitrate.
     *
     * @return [AudioQuality] object with information about the fetched audio.
     */
    override fun getPlaybackAudioData(): AudioQuality? {
        return getCurrentPlayer()?.playbackAudioData
    }

    /**
     * Gets the information about the currently played video quality segment
     * like the video ID or the bitrate.
     *
     * @return [VideoQuality] object with information about the fetched video.
     */
    override fun getPlaybackVideoData(): VideoQuality? {
        return getCurrentPlayer()?.playbackVideoData
    }

    /**
     * Gets the current video quality.
     */
    override fun getVideoQuality(): VideoQuality? {
        return getCurrentPlayer()?.videoQuality
    }

    /**
     * Gets a list of available video quality object descriptors, describing the available streams.
     *
     * @return All video qualities available of the stream - order may be arbitrary.
     */
    override fun getAvailableVideoQualities(): Array<VideoQuality> {
        return getCurrentPlayer()?.availableVideoQualities ?: arrayOf()
    }

    /**
     * Gets the amount of dropped video frames until now.
     */
    override fun getDroppedVideoFrames(): Int {
        // Unlike the other numeric getters, a destroyed player reports 0 here rather than a
        // negative sentinel.
        return getCurrentPlayer()?.droppedVideoFrames ?: 0
    }

    /**
     * Returns the number of seconds available in the video buffer.
     *
     * @return Video buffer length in seconds.
     */
    override fun getVideoBufferLength(): Double {
        // Returns NEGATIVE_INFINITY, not 0, when destroyed.
        return getCurrentPlayer()?.videoBufferLength ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Returns the number of seconds available in the audio buffer.
     *
     * @return Audio buffer length in seconds.
     */
    override fun getAudioBufferLength(): Double {
        return getCurrentPlayer()?.audioBufferLength ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Sets the player viewing direction.
     */
    override fun setViewingDirection(viewingDirection: ViewingDirection) {
        getVr().viewingDirection = viewingDirection
    }

    /**
     * Returns the player viewing direction.
     */
    override fun getViewingDirection(): ViewingDirection? = getVr().viewingDirection

    /**
     * Moves the viewing direction by the given angles.
     */
    override fun moveViewingDirection(direction: Vector3) {
        getVr().moveViewingDirection(direction)
    }

    /**
     * Returns the time interval between viewing direction change events.
     */
    override fun getViewingDirectionChangeEventInterval(): Double =
        getVr().viewingDirectionChangeEventInterval

    /**
     * Sets the time interval between viewing direction change events.
     * @param interval the interval between viewing direction change events
     */
    override fun setViewingDirectionChangeEventInterval(interval: Double) {
        getVr().viewingDirectionChangeEventInterval = interval
    }

    /**
     * Returns the threshold for viewing direction change events.
     */
    override fun getViewingDirectionChangeThreshold(): Double =
        getVr().viewingDirectionChangeThreshold

    /**
     * Sets the threshold for change of the viewing direction.
     *
     * @param threshold the threshold for viewing direction change events
     */
    override fun setViewingDirectionChangeThreshold(threshold: Double) {
        getVr().viewingDirectionChangeThreshold = threshold
    }

    /**
     * Returns the stereo state.
     */
    override fun isStereo(): Boolean = getVr().isStereo

    /**
     * Returns the gyroscope status.
     */
    override fun isGyroscopeEnabled(): Boolean = getVr().isGyroscopeEnabled

    /**
     * Returns the touch control status.
     */
    override fun isTouchControlEnabled(): Boolean = getVr().isTouchControlEnabled

    /**
     * Enables the Gyroscope.
     */
    override fun enableGyroscope() {
        getVr().isGyroscopeEnabled = true
    }

    /**
     * Disables the Gyroscope.
     */
    override fun disableGyroscope() {
        getVr().isGyroscopeEnabled = false
    }

    /**
     * Enables touch controls.
     */
    override fun enableTouchControl() {
        getVr().isTouchControlEnabled = true
    }

    /**
     * Disables touch controls.
     */
    override fun disableTouchControl() {
        getVr().isTouchControlEnabled = false
    }

    /**
     * Sets or changes the rendering strategy of the VR scene.
     *
     * @param vrRenderer Renderer to set
     */
    override fun setVrRenderer(vrRenderer: VrRenderer?) {
        getVr().setVrRenderer(vrRenderer)
    }

    /**
     * Gets the [OrientationProvider] used for changes of viewing direction via the gyroscope.
     */
    override fun getGyroscopicOrientationProvider(): OrientationProvider? =
        getVr().gyroscopicOrientationProvider

    /**
     * Sets the [OrientationProvider] used for changes of viewing direction via the gyroscope.
     */
    override fun setGyroscopicOrientationProvider(orientationProvider: OrientationProvider?) {
        getVr().gyroscopicOrientationProvider = orientationProvider
    }

    /**
     * Gets the [OrientationProvider] used for changes of viewing direction via a touch screen.
     */
    override fun getTouchOrientationProvider(): OrientationProvider? =
        getVr().touchOrientationProvider

    /**
     * Sets the [OrientationProvider] used for changes of viewing direction via a touch screen.
     */
    override fun setTouchOrientationProvider(orientationProvider: OrientationProvider?) {
        getVr().touchOrientationProvider = orientationProvider
    }

    override fun destroy() {
        releaseResources()
    }

    private fun releaseResources() {
        // Idempotent: destroyed is set first, so every public call made from here on, including
        // from DestroyEvent listeners, becomes a no-op.
        if (destroyed) return
        destroyed = true

        // Dispatched before the emitter is stopped in stopServices, otherwise listeners would
        // never receive it.
        eventEmitter.dispatchEvent(DestroyEvent())

        localPlayer.destroy()

        unloadCast()
        // Services are resolved from Koin, so they must be stopped before the module is unloaded
        // and the application closed.
        stopServices()
        koinApplication.koin.unloadModules(listOf(playerModule))
        koinApplication.close()
    }

    // castModule is kept, not cleared, so a later initCast reuses the same module instance and
    // only reloads it.
    private fun unloadCast() {
        castPlayer?.destroy()
        castPlayer = null

        castSession?.release()
        castSession = null

        castModule?.let {
            if (it.isLoaded()) {
                // Cast services are resolved from the cast module, so they are stopped before it
                // is unloaded; an unloaded module is skipped entirely.
                stopCastServices()
                koinApplication.koin.unloadModules(listOf(it))
            }
        }
    }

    private fun initCast(): CastPlayer {
        // The receiver version is read only when the module is first created; a later change in
        // BitmovinCastManager has no effect while castModule is cached.
        val cModule = castModule ?: BitmovinCastManager.getInstance().googleCastReceiverVersion.let {
            val newModule = moduleFactory.createCastModule(it)
            castModule = newModule
            newModule
        }

        // Reloads the module after unloadCast, which unloads it but keeps the reference.
        if (!cModule.isLoaded()) {
            koinApplication.koin.loadModules(listOf(cModule))
        }

        // Reuses an existing cast player, so repeated setup calls do not create a second player or
        // session.
        var player = castPlayer
        if (player == null) {
            player = koinApplication.koin.get<CastPlayer>()
            // The session scope receives this player wrapped in PlayerReference.
            castSession = koinApplication.koin.get<CastSessionScope> {
                parametersOf(PlayerReference(this))
            }
            // Follows the sessions and dispatches CastStartedEvent / CastStoppedEvent.
            koinApplication.koin.get<CastSessionService>()
            castPlayer = player
        }

        return player
    }

    fun onStart() {
        if (destroyed) return
        stopped = false
    }

    // Resumes the local player even when a cast session is active.
    fun onResume() {
        if (destroyed) return
        stopped = false

        localPlayer.resume()
    }

    fun onPause() {
    }

    // Only the local player is paused; a cast session keeps playing on the remote device.
    fun onStop() {
        if (destroyed) return
        stopped = true

        if (localPlayer.isPlaying()) {
            localPlayer.pause()
        }
    }

    // Commands go to the cast player as soon as it is cast-ready, even before it is casting.
    // Queries in getCurrentPlayer switch only once isCasting() is true, so a command and the query
    // that reads it back can briefly hit different players.
    private fun getPlaybackPlayer(): PlayerAPI? {
        return when {
            destroyed -> null
            isCastSessionActive() -> castPlayer
            else -> localPlayer
        }
    }

    // Queries and track changes follow the cast player only while actually casting.
    private fun getCurrentPlayer(): PlayerAPI? {
        return when {
            destroyed -> null
            isCasting() -> castPlayer
            else -> localPlayer
        }
    }

    // Both conditions must hold: the player was built to use cast and the current configuration
    // enables it. A missing remote control configuration counts as disabled.
    private fun isCastEnabled(): Boolean {
        return when {
            !playerIntendedToUseCast -> false
            configManager.getConfiguration().remoteControlConfiguration?.isCastEnabled == true -> true
            else -> false
        }
    }

    // Cast-ready counts as active so playback commands move to the cast player before casting
    // begins.
    private fun isCastSessionActive(): Boolean {
        return castPlayer?.let {
            it.isCasting() || it.isCastReady
        } == true
    }

    private fun stopServices() {
        koinApplication.koin.get<TimeService>().stop()
        // Unqualified lookups resolve the local instances; the remote ones are stopped in
        // stopCastServices.
        koinApplication.koin.get<PlaybackControl>().stop()
        koinApplication.koin.get<AdService>().stop()
        koinApplication.koin.get<OverlayService>().stop()
        koinApplication.koin.get<DrmService>().stop()
        koinApplication.koin.get<RenderService>().stop()
        koinApplication.koin.get<BufferController>().stop()
        koinApplication.koin.get<ThumbnailService>().stop()
        koinApplication.koin.get<ClockSource>().stop()

        koinApplication.koin.get<VrService>().stop()

        analyticsService?.stop()
        playbackService.stop()
        networkService.stop()

        // The emitter is stopped near the end so services that stop earlier can still emit.
        eventEmitter.stop()
        configManager.stop()
        errorReporter.stop()
    }

    private fun stopCastServices() {
        koinApplication.koin.get<CastSessionService>().stop()
        // getOrNull tolerates a module without a controller definition instead of throwing during
        // teardown.
        koinApplication.koin.getOrNull<CastSessionController>()?.detachCastListeners()

        // The cast emitter is registered under a name rather than a PlayerQualifier, unlike the
        // services below.
        koinApplication.koin.get<EventEmitter>(named("CastEventEmitter")).stop()
        koinApplication.koin.get<PlaybackControl>(PlayerQualifier.RemoteQualifier).stop()
        koinApplication.koin.get<TimeService>(PlayerQualifier.RemoteQualifier).stop()
        koinApplication.koin.get<AdService>(PlayerQualifier.RemoteQualifier).stop()
        koinApplication.koin.get<DrmService>(PlayerQualifier.RemoteQualifier).stop()
        koinApplication.koin.get<OverlayService>(PlayerQualifier.RemoteQualifier).stop()
        koinApplication.koin.get<RenderService>(PlayerQualifier.RemoteQualifier).stop()
        koinApplication.koin.get<BufferController>(PlayerQualifier.RemoteQualifier).stop()
    }

    /**
     * Buffer API implementation
     */
    internal fun bufferApiSetTargetLevel(type: BufferType, value: Double) {
        // The target level is set on the playback player, but bufferApiGetLevel reads from the
        // current player. While the cast player is ready but not casting, a level set here is not
        // what the getter reports.
        getPlaybackPlayer()?.let {
            it.buffer?.setTargetLevel(type, value)
        }
    }

    // Falls back to an unset level for this media and type when destroyed or when the player
    // exposes no buffer.
    internal fun bufferApiGetLevel(type: BufferType, media: MediaType): BufferLevel {
        return getCurrentPlayer()?.let {
            it.buffer?.getLevel(type, media)
        } ?: BufferLevel.createUnsetBufferLevel(media, type)
    }

    private fun onError(errorEvent: ErrorEvent) {
        // Handling is posted to the injected Handler so unload and destroy run after the emitter
        // has finished dispatching, not re-entrantly inside it.
        handler.post { handleError(errorEvent) }
    }

    // Every error unloads the media. Only the three codes below also tear the player down.
    private fun handleError(event: ErrorEvent) {
        unload()
        when (event.code) {
            1016,
            1017,
            1018 -> {
                destroy()
                // destroy() is open to subclasses; this makes sure resources are released even if
                // an override does not call releaseResources.
                if (destroyed.not()) releaseResources()
            }

            else -> {
            }
        }
    }

    /**
     * Main Bitmovin player class providing an interface to control playback and deploy customizations/callbacks/etc.
     *
     * @param context Android context which the player will run in.
     * @param playerConfiguration Optional configuration for the player. Passing `null` will use default values.
     */
    @JvmOverloads
    constructor(
        context: Context,
        playerConfiguration: PlayerConfiguration? = PlayerConfiguration()
    ) : this(
        context,
        playerConfiguration ?: PlayerConfiguration(),
        true
    )
}
