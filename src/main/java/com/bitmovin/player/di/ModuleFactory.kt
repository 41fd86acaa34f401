/*
 * Builds the Koin graphs of one player: a local module wiring the ExoPlayer-based services, and a
 * cast module adding remote variants under a qualifier. Each single is created when first
 * resolved, and the started helper starts it as it is built. The local wiring hands each playback
 * service to its time service just after creating it. The cast module resolves the handler,
 * emitter, configuration and local player from the player module, so both modules must be loaded
 * together.
 */
package com.bitmovin.player.di

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import android.os.Looper
import com.bitmovin.player.CastLoader
import com.bitmovin.player.CastSessionScope
import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.LocalPlayer
import com.bitmovin.player.ads.schedule.DefaultAdService
import com.bitmovin.player.analytics.AnalyticsReporter
import com.bitmovin.player.analytics.AnalyticsService
import com.bitmovin.player.analytics.SessionAnalytics
import com.bitmovin.player.PlayerReference
import com.bitmovin.player.buffer.BufferController
import com.bitmovin.player.buffer.CastBufferController
import com.bitmovin.player.cast.GoogleCastReceiverVersion
import com.bitmovin.player.cast.remote.CastMessenger
import com.bitmovin.player.cast.remote.CastSessionController
import com.bitmovin.player.buffer.PlayerBufferController
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.config.service.PlayerConfigService
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.core.ads.AdService
import com.bitmovin.player.core.ads.SubtitleManager
import com.bitmovin.player.core.ads.SubtitleService
import com.bitmovin.player.core.buffer.ThumbnailService
import com.bitmovin.player.core.buffer.DefaultThumbnailTrackDownloader
import com.bitmovin.player.core.buffer.ThumbnailTrackDownloader
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.deficiency.EventDeficiencyService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.bitmovin.player.core.live.ClockSource
import com.bitmovin.player.core.live.LiveSynchronizer
import com.bitmovin.player.core.media.LocalPlaybackService
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.core.playback.LicenseService
import com.bitmovin.player.core.playback.LicenseStatusProvider
import com.bitmovin.player.core.playback.LicenseValidator
import com.bitmovin.player.core.timing.CastPlaybackTimes
import com.bitmovin.player.core.timing.LocalPlaybackTimes
import com.bitmovin.player.core.vr.DefaultVrService
import com.bitmovin.player.core.vr.VrService
import com.bitmovin.player.drm.HlsDrmDataTracker
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.bitmovin.player.exoplayer.LoadControlAdapter
import com.bitmovin.player.media.network.BandwidthMeter
import com.bitmovin.player.media.source.MediaSourceProvider
import com.bitmovin.player.offline.thumbnail.WebVttThumbnailParser
import com.bitmovin.player.service.drm.DrmService
import com.bitmovin.player.service.media.overlay.OverlayService
import com.bitmovin.player.service.media.render.RenderService
import com.bitmovin.player.service.network.NetworkService
import com.bitmovin.player.service.remote.CastSessionService
import com.bitmovin.player.streaming.dash.BitmovinTimeSource
import com.bitmovin.player.util.Clock
import com.bitmovin.player.util.DefaultScopeProvider
import com.bitmovin.player.util.ScopeProvider
import com.google.android.gms.cast.framework.CastContext
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Builds the Koin modules of a player instance. Every service is a single, started when it is
 * created; the player stops them when it is destroyed.
 */
internal class ModuleFactory {

    /**
     * Each call builds a new Module instance.
     */
    fun createPlayerModule(): Module = module { playerDefinitions() }

    /**
     * Holds the same definitions as createPlayerModule.
     */
    fun createCastPlayerModule(): Module = module { playerDefinitions() }

    /**
     * Each get() resolves a constructor argument by type from the loaded graph, so declaration
     * order does not matter. A type with no definition fails only when the single needing it is
     * first resolved.
     */
    private fun Module.playerDefinitions() {
        // One main-looper Handler, which every unqualified get<Handler>() in both modules shares.
        single { Handler(Looper.getMainLooper()) }
        single<EventEmitter> { PlayerEventEmitter(get()).started() }
        single<ConfigurationSource> { PlayerConfigService(androidContext(), get()).started() }
        single<DeficiencyService> { EventDeficiencyService(get()).started() }
        single<ScopeProvider> { DefaultScopeProvider(get()) }
        single<ClockSource> { LiveSynchronizer(get(), get()).started() }
        // The LicenseService is built inline, so only this validator holds it; its two arguments
        // are the configuration source and the handler.
        single<LicenseStatusProvider> { LicenseValidator(get(), get(), get(), LicenseService(get(), get()), get()).started() }
        single<AnalyticsService> {
            // Analytics state is kept in a private SharedPreferences file of the app.
            val preferences = androidContext().getSharedPreferences("bitmovin_analytics", Context.MODE_PRIVATE)
            SessionAnalytics(get(), get(), preferences, AnalyticsReporter(), Clock.SYSTEM).started()
        }
        // Each of these three singles creates its own LocalService instance, one per interface.
        single<NetworkService> { LocalService().started() }
        single<DrmService> { HlsDrmDataTracker(get(), get()).started() }
        single<OverlayService> { LocalService().started() }
        single<RenderService> { LocalService().started() }
        single<VrService> { DefaultVrService().started() }
        single { LoadControlAdapter() }
        // A new BandwidthMeter is created here and is not shared through the graph.
        single { ExoPlayerAdapter(androidContext(), get(), BandwidthMeter(), get(), get()) }
        single {
            MediaSourceProvider(androidContext(), get(), get(), get(), BitmovinTimeSource(get()), DrmSessionManagerCache(), get())
        }
        // Started as soon as it is created, which can happen before any playback service is set on
        // it.
        single<TimeService> { LocalPlaybackTimes(get(), get(), get(), get()).started() }
        single<PlaybackControl> {
            // The TimeService is resolved first as a constructor argument, then this playback
            // service is set on it, linking the two.
            LocalPlaybackService(get(), get(), get()).started().also { get<TimeService>().setPlaybackService(it) }
        }
        single<BufferController> { PlayerBufferController(get(), get(), get(), get(), get()).started() }
        single<ThumbnailTrackDownloader> {
            DefaultThumbnailTrackDownloader(androidContext().assets, get(), WebVttThumbnailParser())
        }
        // Passes the Koin scope and the definition parameters on.
        single<ThumbnailService> { DefinitionFactory(this, it).started() }
        single<AdService> { DefaultAdService(androidContext(), get(), get(), get(), get(), get()).started() }
        // The DRM service runs beside the local player from its creation; nothing else asks for it before destroy.
        single { LocalPlayer(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()).also { get<DrmService>() } }
    }

    /**
     * The cast parts for the receiver version; they share the player module's handler, emitter,
     * configuration and local player. The receiver's messages reach them on the cast emitter.
     */
    fun createCastModule(receiverVersion: GoogleCastReceiverVersion): Module = module {
        // Names a second EventEmitter beside the player module's unqualified one; the cast parts
        // that take it use get(castEvents).
        val castEvents = named("CastEventEmitter")
        // Keeps the remote TimeService, PlaybackControl and other services apart from the local
        // ones of the same type.
        val remote = PlayerQualifier.RemoteQualifier
        single { CastContext.getSharedInstance(androidContext()) }
        single<EventEmitter>(castEvents) { PlayerEventEmitter(get()).started() }
        // The receiver version decides which CastChannel exists. For V3, the session controller is
        // also defined; it attaches its listeners when built and is not started.
        when (receiverVersion) {
            GoogleCastReceiverVersion.V2 -> single<CastChannel> { CastMessenger(get(), get(), get(castEvents), get()).started() }
            GoogleCastReceiverVersion.V3 -> {
                single { CastSessionController(get(), get(castEvents), get(), get()).apply { attachCastListeners() } }
                single<CastChannel> { com.bitmovin.player.cast.remote.CastPlayer(get(), get(), get()).started() }
            }
        }
        single { CastLoader(get(), receiverVersion) }
        // Resolved under the remote qualifier, so it never replaces the local TimeService.
        single<TimeService>(remote) { CastPlaybackTimes(get(), get(), get()).started() }
        single<PlaybackControl>(remote) {
            com.bitmovin.player.core.media.CastPlayer(get(), get(), get(), get(), get()).started()
                .also { get<TimeService>(remote).setPlaybackService(it) }
        }
        single<BufferController>(remote) { CastBufferController(get()).started() }
        single<SubtitleService> { SubtitleManager(get(), get(), get()).started() }
        // These four singles each create their own RemoteService instance.
        single<AdService>(remote) { RemoteService().started() }
        single<DrmService>(remote) { RemoteService().started() }
        single<OverlayService>(remote) { RemoteService().started() }
        single<RenderService>(remote) { RemoteService().started() }
        single { CastSessionService(get(), get(), get()).started() }
        // Three of its arguments resolve under the remote qualifier; the rest are unqualified.
        single {
            com.bitmovin.player.CastPlayer(
                get(), get(), get(remote), get(remote), get(remote), get(), get(), get(), get(), get()
            )
        }
        // A factory: each resolution builds a new CastSessionScope from the PlayerReference passed
        // as a parameter.
        factory { (reference: PlayerReference) -> CastSessionScope(reference, get(), get(), get(), get(), get(remote)) }
    }

    /**
     * Starts the component and returns that same instance, so a definition can chain on it.
     */
    private fun <T : com.bitmovin.player.core.Component> T.started() = apply { start() }

    /**
     * The local network, overlay and render services: components with nothing more to do on
     * this device than to run.
     */
    private class LocalService : PlayerComponent(), NetworkService, OverlayService, RenderService

    /**
     * The ad, DRM, overlay and render services while casting: the receiver does that work, so no ad
     * is scheduled or played on this device.
     */
    private class RemoteService : PlayerComponent(), AdService, DrmService, OverlayService, RenderService {
        /**
         * Scheduling, skipping and the ad view group are no-ops here, and isAd always reports
         * false.
         */
        override fun scheduleAd(adItem: AdItem) = Unit
        override fun skipAd() = Unit
        override fun isAd() = false
        override fun setAdViewGroup(adViewGroup: ViewGroup?) = Unit
    }
}
