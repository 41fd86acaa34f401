/*
 * Turns a SourceItem into a playable ExoPlayer MediaSource. createMediaSource first builds a
 * bundle of data source factories, then picks a factory for the item's streaming type, gives it a
 * DRM session manager, builds the source, routes DRM errors to the deficiency service and merges
 * in side-loaded subtitle sources. Configuration is read again on every access, so each build sees
 * the current settings. The only state shared across calls is the DRM session manager cache, where
 * keep-alive managers are kept and reused.
 */
package com.bitmovin.player.media.source

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.bitmovin.player.DrmMediaProvider
import com.bitmovin.player.DrmSessionManagerCache
import com.bitmovin.player.KeepAliveDrmSessionManager
import com.bitmovin.player.R
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.TrackType
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.exoplayer.drm.ClearKeyDrmCallback
import com.bitmovin.player.exoplayer.drm.DrmErrorListener
import com.bitmovin.player.media.network.BandwidthMeter
import com.bitmovin.player.datasource.ContextDataSourceFactory
import com.bitmovin.player.datasource.DefaultHttpDataSourceFactory
import com.bitmovin.player.datasource.ListenerHttpDataSourceFactory
import com.bitmovin.player.datasource.MetricsHttpDataSource
import com.bitmovin.player.datasource.NetworkHttpDataSourceFactory
import com.bitmovin.player.streaming.dash.BitmovinDashChunkSource.BitmovinDashChunkSourceFactory
import com.bitmovin.player.media.source.dash.BitmovinDashMediaSource
import com.bitmovin.player.streaming.dash.DashMediaSourceTimeDelegate
import com.bitmovin.player.hls.source.BitmovinHlsMediaSource
import com.bitmovin.player.hls.source.FlagsHlsExtractorFactory
import com.bitmovin.player.hls.source.RequestTypeDataSourceFactory
import com.bitmovin.player.media.source.hls.playlist.BitmovinHlsPlaylistTracker
import com.bitmovin.player.exoplayer.SubtitleSourceFactory
import com.bitmovin.player.offline.OfflineSourceItem
import com.bitmovin.player.util.AndroidVersion
import com.bitmovin.player.util.SourceMimeType
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.helper.DrmCallbacks
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import java.io.IOException

/**
 * All constructor dependencies are read-only, so an instance can be reused for many sources. The
 * class and several creators are open, so a subclass can replace how extractors and metrics
 * factories are built.
 */
internal open class MediaSourceProvider(
    private val context: Context,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource,
    private val deficiencyService: DeficiencyService,
    private val bitmovinDashMediaSourceTimeDelegate: DashMediaSourceTimeDelegate,
    private val drmSessionManagerCache: DrmSessionManagerCache,
    private val mainHandler: Handler,
) {
    /**
     * Re-reads configService.configuration on every access, so a configuration swapped after
     * construction still applies to the next source built.
     */
    private val playerConfiguration: PlayerConfiguration
        get() = configService.configuration

    /**
     * Throws for any type other than PROGRESSIVE, HLS, DASH or SMOOTH, and for DRM that the device
     * or the configuration cannot support; nothing is cached before the DRM step, so a failure
     * leaves no partial state apart from a keep-alive manager already stored.
     */
    @Throws(IOException::class, IllegalArgumentException::class, UnsupportedDrmException::class)
    open fun createMediaSource(
        sourceItem: SourceItem,
        bandwidthMeter: BandwidthMeter,
        compositeSequenceableLoaderFactory: TrackedCompositeLoaderFactory,
    ): MediaSource {
        // Built first because both the type-specific factory and the subtitle sources load through
        // it.
        val dataSourcesBundle = createDataSourceBundle(
            sourceItem,
            bandwidthMeter,
        )

        val factory: MediaSourceFactory = when (sourceItem.type) {
            MediaSourceType.PROGRESSIVE -> createProgressiveMediaSourceFactory(
                dataSourcesBundle
            )
            MediaSourceType.HLS -> createHlsMediaSourceFactory(
                dataSourcesBundle,
                compositeSequenceableLoaderFactory,
            )
            MediaSourceType.DASH -> createDashMediaSourceFactory(
                dataSourcesBundle,
                compositeSequenceableLoaderFactory
            )
            MediaSourceType.SMOOTH -> createSsMediaSourceFactory(
                dataSourcesBundle,
                compositeSequenceableLoaderFactory,
            )
            else -> throw IllegalArgumentException("Media source type must not be null")
        }

        // Set before factory.createMediaSource, because the factory hands this manager to the
        // source it builds.
        factory.setDrmSessionManager(createDrmSessionManager(sourceItem))

        val mediaSource = factory.createMediaSource(sourceItem.toMediaItem())
        // DRM events are delivered on mainHandler's thread to a listener built with the deficiency
        // service.
        mediaSource.addDrmEventListener(
            mainHandler,
            DrmErrorListener(deficiencyService),
        )

        // Subtitles load through the data factory, so their HTTP requests carry the UNKNOWN
        // request type, like media segments.
        return mediaSource.mergeSources(
            createSubtitleSources(
                sourceItem,
                dataSourcesBundle.dataDataSourceFactory,
            ),
        )
    }

    /**
     * The data factory is wrapped in a RequestTypeDataSourceFactory that HlsPlaylistTrackerFactory
     * later links to the created tracker; segment extraction uses the emsg-enabled extractor
     * factory.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createHlsMediaSourceFactory(
        dataSourceFactories: DataSourceFactoryHolder,
        compositeSequenceableLoaderFactory: TrackedCompositeLoaderFactory,
    ): HlsMediaSource.Factory = BitmovinHlsMediaSource.Factory(
        RequestTypeDataSourceFactory(dataSourceFactories.dataDataSourceFactory),
    ).setExtractorFactory(
        createExtractorFactory(),
    ).setCompositeSequenceableLoaderFactory(
        compositeSequenceableLoaderFactory,
    ).setPlaylistTrackerFactory(
        HlsPlaylistTrackerFactory(dataSourceFactories),
    )

    /**
     * Chooses among three outcomes: a shared keep-alive manager, a fresh default manager, or
     * DrmSessionManager.DUMMY when the item has no DRM configurations.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(sourceItem: SourceItem): DrmSessionManager {
        // On API levels below 18 only sources with DRM configurations fail here; clear sources
        // get the dummy manager below.
        if (sourceItem.drmConfigurations.isNotEmpty() && AndroidVersion.sdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
        }

        // The cache key is always the first DRM configuration, even when a later one set the
        // keep-alive flag: with configs [A (no keep-alive), B (keep-alive)] the manager is stored
        // under A. A second item with an equal first configuration gets the same manager instead
        // of a new one.
        return if (sourceItem.drmConfigurations.any { it.shouldKeepDrmSessionsAlive }) {
            val key = sourceItem.drmConfigurations.first()
            drmSessionManagerCache[key] ?: KeepAliveDrmSessionManager(createDefaultDrmSessionManager(sourceItem)).also {
                drmSessionManagerCache.put(key, it)
            }
        } else {
            // Without any DRM configuration no DefaultDrmSessionManager is built, so clear content
            // needs neither a license callback nor MediaDrm.
            if (sourceItem.drmConfigurations.size > 0) {
                createDefaultDrmSessionManager(sourceItem)
            } else {
                DrmSessionManager.DUMMY
            }
        }
    }

    /**
     * Builds a multi-session manager for the item's first DRM configuration; its callback type
     * depends on the configuration's class.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDefaultDrmSessionManager(sourceItem: SourceItem): DefaultDrmSessionManager {
        if (AndroidVersion.sdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
        }

        // Every call in this class comes from createDrmSessionManager with a non-empty list, so
        // index 0 exists; any further configurations are ignored here.
        val drmConfiguration = sourceItem.drmConfigurations[0]

        // ClearKey uses the local ClearKeyDrmCallback; Widevine builds a callback with the app
        // user agent, the network configuration and a listener that reports finished downloads
        // through the event emitter. Any other configuration class ends in
        // UnsupportedDrmException.
        val drmCallback: MediaDrmCallback =
            when (drmConfiguration) {
                is ClearKeyConfiguration ->
                    ClearKeyDrmCallback(
                        drmConfiguration,
                    )
                is WidevineConfiguration ->
                    DrmCallbacks.createCallback(
                        drmConfiguration,
                        Util.getUserAgent(context, context.getString(R.string.app_name)),
                        createDownloadFinishedListener(eventEmitter),
                        playerConfiguration.networkConfiguration,
                    )
                else -> throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
            }

        // The DRM scheme comes from the configuration's uuid, and MediaDrm instances come from
        // DrmMediaProvider, which also receives the deficiency service.
        val defaultDrmSessionManager =
            DefaultDrmSessionManager
                .Builder()
                .setUuidAndExoMediaDrmProvider(
                    drmConfiguration.uuid,
                    DrmMediaProvider(
                        deficiencyService,
                        drmConfiguration,
                    ),
                ).setMultiSession(true)
                .build(drmCallback)

        // An offline item with a stored drmId switches the manager to MODE_PLAYBACK with that key
        // set id, so playback uses the stored offline license; a null drmId leaves the default
        // mode.
        if (sourceItem is OfflineSourceItem) {
            sourceItem.drmId?.let {
                defaultDrmSessionManager.setMode(
                    DefaultDrmSessionManager.MODE_PLAYBACK,
                    it,
                )
            }
        }

        return defaultDrmSessionManager
    }

    /**
     * Builds one of two DASH factory setups depending on whether a low-latency configuration
     * exists; both get the same time delegate and loader factory afterwards.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDashMediaSourceFactory(
        dataSourceFactories: DataSourceFactoryHolder,
        compositeSequenceableLoaderFactory: TrackedCompositeLoaderFactory,
    ): BitmovinDashMediaSource.BitmovinDashSourceFactory {
        // Negative tweak values are dropped and the rest are converted by secondsToMillis; a
        // dropped or absent value falls back to 100 ms in the low-latency branch and 5000 ms
        // otherwise.
        val localDynamicDashWindowUpdateInterval =
            playerConfiguration.tweaksConfiguration?.localDynamicDashWindowUpdateInterval
                ?.takeIf { !(it < 0) }?.secondsToMillis()

        val dashMediaSourceFactory =
            if (playerConfiguration.liveConfiguration?.lowLatencyConfiguration != null) {
                // The low-latency branch keeps the chunk source's default event message setting
                // and forces the live presentation delay to 0 ms with the override flag set.
                createDashSourceFactory(
                    dataSourceFactories,
                    BitmovinDashChunkSourceFactory(dataSourceFactories.dataDataSourceFactory),
                ).apply {
                    setLivePresentationDelayMs(0L, true)
                    setLowLatencyEnabled(false)
                    setUpdateIntervalMs(localDynamicDashWindowUpdateInterval ?: 100)
                }
            } else {
                // The regular branch turns the event message track off in the chunk source.
                createDashSourceFactory(
                    dataSourceFactories,
                    BitmovinDashChunkSourceFactory(
                        dataSourceFactories.dataDataSourceFactory,
                        enableEventMessageTrack = false,
                    ),
                ).apply {
                    // Only a live edge offset of 0 or more becomes the presentation delay,
                    // converted by TimeUtils.toMillis; a negative offset keeps the factory's
                    // default delay.
                    playerConfiguration.liveConfiguration?.liveEdgeOffset?.takeIf { it >= 0 }?.let { liveEdgeOffset ->
                        setLivePresentationDelayMs(TimeUtils.toMillis(liveEdgeOffset), true)
                    }
                    setUpdateIntervalMs(localDynamicDashWindowUpdateInterval ?: 5000)
                }
            }

        // The clock (through the custom manifest parser) and the loader factory apply to both the
        // low-latency and the regular branch.
        return dashMediaSourceFactory
            .setTimeDelegate(bitmovinDashMediaSourceTimeDelegate)
            .setCompositeSequenceableLoaderFactory(compositeSequenceableLoaderFactory)
    }

    /**
     * Enables the emsg track in fragmented MP4 extraction, so in-band event messages in HLS fMP4
     * segments come out as a track.
     */
    @VisibleForTesting
    open fun createExtractorFactory(): FlagsHlsExtractorFactory =
        FlagsHlsExtractorFactory(
            FragmentedMp4Extractor.FLAG_ENABLE_EMSG_TRACK,
        )

    /**
     * Only createHlsMediaSourceFactory builds this, and createDataSourceBundle sets the variant
     * factory only for HLS items, which the non-null assertion below depends on. If the media
     * factory is not a RequestTypeDataSourceFactory, the tracker is simply not linked to it.
     */
    private inner class HlsPlaylistTrackerFactory(
        private val dataSourceFactories: DataSourceFactoryHolder,
    ) : HlsPlaylistTracker.Factory {
        // The dataSourceFactory argument, the media factory, only learns the tracker, which types its
        // segments. Manifest and variant loads go through the holder's own factories, so each
        // request carries its own request type.
        override fun createTracker(
            dataSourceFactory: HlsDataSourceFactory,
            loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
            playlistParserFactory: HlsPlaylistParserFactory,
        ): HlsPlaylistTracker =
            BitmovinHlsPlaylistTracker(
                DefaultHlsDataSourceFactory(dataSourceFactories.manifestDataSourceFactory),
                DefaultHlsDataSourceFactory(dataSourceFactories.variantDataSourceFactory!!),
                loadErrorHandlingPolicy,
                playlistParserFactory,
            ).also { (dataSourceFactory as? RequestTypeDataSourceFactory)?.playlistTracker = it }
    }

    /**
     * Progressive media has no manifest, so only the data factory is used.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createProgressiveMediaSourceFactory(dataSourceFactories: DataSourceFactoryHolder): MediaSourceFactory =
        ProgressiveMediaSourceFactory(
            dataSourceFactories.dataDataSourceFactory,
        )

    /**
     * SmoothStreaming takes the live edge offset as presentation delay only when it is 0 or more;
     * otherwise the factory keeps its default.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createSsMediaSourceFactory(
        dataSourceFactories: DataSourceFactoryHolder,
        compositeSequenceableLoaderFactory: TrackedCompositeLoaderFactory,
    ): SsMediaSource.Factory = createSourceFactory(dataSourceFactories)
        .setCompositeSequenceableLoaderFactory(
            compositeSequenceableLoaderFactory,
        ).apply {
            playerConfiguration.liveConfiguration?.let { liveConfig ->
                liveConfig.liveEdgeOffset.takeIf { offset -> offset >= 0 }?.let { offset ->
                    setLivePresentationDelayMs(TimeUtils.toMillis(offset))
                }
            }
        }

    /**
     * Only TEXT tracks with a non-empty URL are considered. A track whose MIME type cannot be
     * found is reported as deficiency 5002 with its URL and then dropped, so one bad track does
     * not stop the others. Each kept track becomes its own single-sample source with unset
     * duration.
     */
    private fun createSubtitleSources(
        sourceItem: SourceItem,
        dataDataSourceFactory: DataSource.Factory,
    ): List<SingleSampleMediaSource> = sourceItem.subtitleTracks
        .filter {
            it.type == TrackType.TEXT && !it.url.isNullOrEmpty()
        }.mapNotNull {
            val trackUrl = it.url
            val subtitleFormat = createSubtitleFormat(it)
            if (subtitleFormat == null) {
                deficiencyService.report(5002, arrayOf(trackUrl))
                null
            } else {
                SubtitleSourceFactory(
                    dataDataSourceFactory,
                ).createMediaSource(
                    Uri.parse(trackUrl),
                    subtitleFormat,
                    C.TIME_UNSET,
                )
            }
        }

    /**
     * An explicit mimeType wins over one derived from the URL; when both are null the result is
     * null. The default track gets SELECTION_FLAG_DEFAULT, all others SELECTION_FLAG_AUTOSELECT.
     */
    private fun createSubtitleFormat(subtitleTrack: SubtitleTrack): Format? =
        (subtitleTrack.mimeType ?: SourceMimeType.mimeTypeFromUrl(subtitleTrack.url))?.let { mimeType ->
            Format.createTextSampleFormat(
                subtitleTrack.id,
                mimeType,
                if (subtitleTrack.isDefault) C.SELECTION_FLAG_DEFAULT else C.SELECTION_FLAG_AUTOSELECT,
                subtitleTrack.language,
            )
        }

    /**
     * Builds up to three factory chains over one shared HTTP factory: manifest requests carry the
     * item's own request type, data requests carry UNKNOWN, and HLS variant requests carry
     * MANIFEST_HLS_VARIANT. Each chain is network config, then metrics listener, then a
     * ContextDataSourceFactory with the bandwidth meter.
     */
    @VisibleForTesting
    fun createDataSourceBundle(
        sourceItem: SourceItem,
        bandwidthMeter: BandwidthMeter,
    ): DataSourceFactoryHolder {
        // Applied before the factories below are built, since they are all given this meter.
        bandwidthMeter.applyConfiguration(playerConfiguration)
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))

        // Uses the default connect and read timeouts; this single instance is the base of every
        // chain.
        val dataSourceFactory =
            DefaultHttpDataSourceFactory(
                userAgent,
                bandwidthMeter,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                false,
                true,
            )

        // Tagging each chain with its request type lets the network configuration and the metrics
        // listener tell manifest, variant and data requests apart.
        val networkHttpDataSourceFactory =
            NetworkHttpDataSourceFactory(
                sourceItem.getRequestType(),
                dataSourceFactory,
                playerConfiguration.networkConfiguration,
            )

        val manifestDataSourceFactory =
            ContextDataSourceFactory(
                context,
                bandwidthMeter,
                createHttpRequestMetricsFactory(
                    sourceItem.getRequestType(),
                    networkHttpDataSourceFactory,
                    createDownloadFinishedListener(eventEmitter),
                ),
            )

        val dataNetworkHttpDataSourceFactory =
            NetworkHttpDataSourceFactory(
                HttpRequestType.UNKNOWN,
                dataSourceFactory,
                playerConfiguration.networkConfiguration,
            )

        val dataDataSourceFactory =
            ContextDataSourceFactory(
                context,
                bandwidthMeter,
                createHttpRequestMetricsFactory(
                    HttpRequestType.UNKNOWN,
                    dataNetworkHttpDataSourceFactory,
                    createDownloadFinishedListener(eventEmitter),
                ),
            )

        // Built for every source type, but only wrapped and used for HLS items below.
        val variantNetworkHttpDataSourceFactory =
            NetworkHttpDataSourceFactory(
                HttpRequestType.MANIFEST_HLS_VARIANT,
                dataSourceFactory,
                playerConfiguration.networkConfiguration,
            )

        // Only HLS sources load variant playlists
        val hlsVariantDataSourceFactory =
            takeIf {
                // takeIf runs on the provider itself, so its receiver does not matter; only the
                // type check decides between a factory and null.
                sourceItem.type == MediaSourceType.HLS
            }?.let {
                ContextDataSourceFactory(
                    context,
                    bandwidthMeter,
                    createHttpRequestMetricsFactory(
                        HttpRequestType.MANIFEST_HLS_VARIANT,
                        variantNetworkHttpDataSourceFactory,
                        createDownloadFinishedListener(eventEmitter),
                    ),
                )
            }

        // May be null; it is passed to applyCache either way, along with the item.
        val cache = playerConfiguration.tweaksConfiguration?.exoPlayerCache

        return DataSourceFactoryHolder(
            manifestDataSourceFactory,
            dataDataSourceFactory,
            hlsVariantDataSourceFactory,
        ).also {
            it.applyCache(sourceItem, cache)
        }
    }

    /**
     * Wraps a typed HTTP factory so each request made through it reports to the given metrics
     * listener; open so a subclass can replace the wrapper.
     */
    @VisibleForTesting
    open fun createHttpRequestMetricsFactory(
        httpRequestType: HttpRequestType,
        customizableDataSourceFactory: HttpDataSource.Factory,
        metricCallback: MetricsHttpDataSource.MetricsListener,
    ): ListenerHttpDataSourceFactory = ListenerHttpDataSourceFactory(
        httpRequestType,
        customizableDataSourceFactory,
        metricCallback,
    )
}
