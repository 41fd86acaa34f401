package com.bitmovin.player.di

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.LocalPlayer
import com.bitmovin.player.ads.schedule.DefaultAdService
import com.bitmovin.player.analytics.AnalyticsReporter
import com.bitmovin.player.analytics.CastService
import com.bitmovin.player.analytics.SessionAnalytics
import com.bitmovin.player.buffer.AnalyticsService
import com.bitmovin.player.buffer.PlayerBufferController
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.config.service.PlayerConfigService
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.ads.AdService
import com.bitmovin.player.core.buffer.BufferService
import com.bitmovin.player.core.buffer.DefaultThumbnailTrackDownloader
import com.bitmovin.player.core.buffer.ThumbnailTrackDownloader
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
import com.bitmovin.player.core.timing.LocalPlaybackTimes
import com.bitmovin.player.core.vr.DefaultVrService
import com.bitmovin.player.core.vr.VrService
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.bitmovin.player.exoplayer.LoadControlAdapter
import com.bitmovin.player.media.network.BandwidthMeter
import com.bitmovin.player.media.source.MediaSourceProvider
import com.bitmovin.player.offline.thumbnail.WebVttThumbnailParser
import com.bitmovin.player.service.drm.DrmService
import com.bitmovin.player.service.media.overlay.OverlayService
import com.bitmovin.player.service.media.render.RenderService
import com.bitmovin.player.service.network.NetworkService
import com.bitmovin.player.streaming.dash.BitmovinTimeSource
import com.bitmovin.player.util.Clock
import com.bitmovin.player.util.DefaultScopeProvider
import com.bitmovin.player.util.ScopeProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Builds the Koin modules of a player instance. Every service is a single, started when it is
 * created; the player stops them when it is destroyed.
 */
internal class ModuleFactory {

    fun createPlayerModule(): Module = module { playerDefinitions() }

    fun createCastPlayerModule(): Module = module { playerDefinitions() }

    private fun Module.playerDefinitions() {
        single { Handler(Looper.getMainLooper()) }
        single<EventEmitter> { PlayerEventEmitter(get()).started() }
        single<ConfigurationSource> { PlayerConfigService(androidContext(), get()).started() }
        single<DeficiencyService> { EventDeficiencyService(get()).started() }
        single<ScopeProvider> { DefaultScopeProvider(get()) }
        single<ClockSource> { LiveSynchronizer(get(), get()).started() }
        single<LicenseStatusProvider> { LicenseValidator(get(), get(), get(), LicenseService(get(), get()), get()).started() }
        single<CastService> {
            val preferences = androidContext().getSharedPreferences("bitmovin_analytics", Context.MODE_PRIVATE)
            SessionAnalytics(get(), get(), preferences, AnalyticsReporter(), Clock.SYSTEM).started()
        }
        single<NetworkService> { LocalService().started() }
        single<DrmService> { LocalService().started() }
        single<OverlayService> { LocalService().started() }
        single<RenderService> { LocalService().started() }
        single<VrService> { DefaultVrService().started() }
        single { LoadControlAdapter() }
        single { ExoPlayerAdapter(androidContext(), get(), BandwidthMeter(), get(), get()) }
        single {
            MediaSourceProvider(androidContext(), get(), get(), get(), BitmovinTimeSource(get()), DrmSessionManagerCache(), get())
        }
        single<TimeService> { LocalPlaybackTimes(get(), get(), get(), get()).started() }
        single<PlaybackControl> {
            LocalPlaybackService(get(), get(), get()).started().also { get<TimeService>().setPlaybackService(it) }
        }
        single<AnalyticsService> { PlayerBufferController(get(), get(), get(), get(), get()).started() }
        single<ThumbnailTrackDownloader> {
            DefaultThumbnailTrackDownloader(androidContext().assets, get(), WebVttThumbnailParser())
        }
        single<BufferService> { DefinitionFactory(this, it).started() }
        single<AdService> { DefaultAdService(androidContext(), get(), get(), get(), get(), get()).started() }
        single { LocalPlayer(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    }

    private fun <T : com.bitmovin.player.core.Component> T.started() = apply { start() }

    /**
     * The local network, DRM, overlay and render services: components with nothing more to do on
     * this device than to run.
     */
    private class LocalService : PlayerComponent(), NetworkService, DrmService, OverlayService, RenderService
}
