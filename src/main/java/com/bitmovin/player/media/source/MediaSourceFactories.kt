/*
 * Turns a SourceItem and player settings into ExoPlayer inputs: the item's MediaItem and manifest
 * request type, the start values of the bandwidth estimator, cache wrapping of a
 * DataSourceFactoryHolder's factories, the DASH and Smooth Streaming source factories built from
 * that holder, merging of external sources, and a metrics listener that turns each finished
 * download into a DownloadFinishedEvent. The internal extension functions only delegate to private
 * functions that hold the logic. applyCache replaces the holder's factories in place, and the two
 * source factory builders read the holder's fields when called, so they get cached factories only
 * if applyCache ran first.
 */
package com.bitmovin.player.media.source

import android.net.Uri
import androidx.annotation.VisibleForTesting
import com.bitmovin.player.api.event.data.DownloadFinishedEvent
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.TweaksConfiguration
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.takeIfRunning
import com.bitmovin.player.datasource.BandwidthEstimator
import com.bitmovin.player.datasource.DownloadMetric
import com.bitmovin.player.datasource.MetricsHttpDataSource
import com.bitmovin.player.datasource.PreprocessingHttpDataSource
import com.bitmovin.player.datasource.RedirectTrackingHttpDataSource
import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.bitmovin.player.streaming.dash.BitmovinDashChunkSource
import com.bitmovin.player.media.source.dash.BitmovinDashMediaSource
import com.bitmovin.player.smoothstreaming.SmoothStreamingChunkSourceFactory
import com.bitmovin.player.smoothstreaming.SmoothStreamingMediaSource
import com.bitmovin.player.offline.OfflineSourceItem
import com.bitmovin.player.offline.download.CacheRegistry
import com.bitmovin.player.util.extensions.getStreamKeys
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.getMimeType
import com.bitmovin.player.util.getUri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory

internal fun BandwidthEstimator.applyConfiguration(playerConfiguration: PlayerConfiguration?) {
    applyBandwidthSettings(this, playerConfiguration)
}

internal fun SourceItem.toMediaItem(): MediaItem {
    return buildMediaItem(this)
}

internal fun SourceItem.getRequestType(): HttpRequestType {
    return mapRequestType(this)
}

/**
 * HLS maps to the master manifest type, and any type other than DASH, HLS and SMOOTH, such as a
 * progressive one, gives UNKNOWN.
 */
private fun mapRequestType(sourceItem: SourceItem): HttpRequestType {
    return when (sourceItem.type) {
        MediaSourceType.DASH -> HttpRequestType.MANIFEST_DASH
        MediaSourceType.HLS -> HttpRequestType.MANIFEST_HLS_MASTER
        MediaSourceType.SMOOTH -> HttpRequestType.MANIFEST_SMOOTH
        else -> HttpRequestType.UNKNOWN
    }
}

private fun buildMediaItem(sourceItem: SourceItem): MediaItem {
    return MediaItem.Builder()
        .setUri(sourceItem.getUri())
        .setMimeType(sourceItem.getMimeType())
        .apply {
            // Stream keys are set only when the item yields a non-null list; otherwise the builder
            // keeps its default.
            sourceItem.getStreamKeys()?.let { setStreamKeys(it) }
        }
        .build()
}

internal fun DataSourceFactoryHolder.applyCache(sourceItem: SourceItem, cache: Cache?) {
    applyCacheSettings(this, sourceItem, cache)
}

private fun applyBandwidthSettings(bandwidthEstimator: BandwidthEstimator, playerConfiguration: PlayerConfiguration?) {
    // The bitrate falls back to 1,000,000 unless startupBitrate is above -1, so 0 passes through
    // as 0 while -1 takes the default. The weight limit accepts only values above 0, and 0 or any
    // negative value takes the TweaksConfiguration default.
    val defaultInitialBitrate: Long = 1000000
    val adaptationConfiguration = playerConfiguration?.adaptationConfiguration
    bandwidthEstimator.setInitialBitrate(
        if (adaptationConfiguration != null && adaptationConfiguration.startupBitrate > -1)
            adaptationConfiguration.startupBitrate.toLong()
        else defaultInitialBitrate
    )

    val defaultWeightLimit = TweaksConfiguration.DEFAULT_BANDWIDTH_ESTIMATE_WEIGHT_LIMIT
    val tweaksConfiguration = playerConfiguration?.tweaksConfiguration
    bandwidthEstimator.setWeightLimit(
        if (tweaksConfiguration != null && tweaksConfiguration.bandwidthEstimateWeightLimit > 0)
            tweaksConfiguration.bandwidthEstimateWeightLimit
        else defaultWeightLimit
    )
}

internal fun MediaSource.mergeSources(sources: List<MediaSource>): MediaSource {
    return mergeMediaSources(this, sources)
}

internal fun Double.secondsToMillis() = secondsToMillisInt(this)

internal fun createDownloadFinishedListener(eventEmitter: EventEmitter): MetricsHttpDataSource.MetricsListener {
    return object : MetricsHttpDataSource.MetricsListener {
        /**
         * The walk starts at the metrics source's upstream, and each PreprocessingHttpDataSource
         * adds its own upstream, so it passes any stack of preprocessing layers and ends after the
         * first other source.
         */
        override fun onMetric(source: MetricsHttpDataSource, downloadMetric: DownloadMetric) {
            // This stays null when no RedirectTrackingHttpDataSource lies below the preprocessing
            // source, or it reports no redirect for this URL.
            val redirectUrl = generateSequence(source.upstream) { (it as? PreprocessingHttpDataSource)?.upstream }
                .filterIsInstance<RedirectTrackingHttpDataSource>().firstOrNull()
                ?.getRedirectedUri(Uri.parse(downloadMetric.url))
                ?.toString()

            // The event goes out only when takeIfRunning yields an emitter; otherwise this metric
            // is dropped. The duration is converted from milliseconds to seconds.
            eventEmitter.takeIfRunning()?.dispatchEvent(
                DownloadFinishedEvent(
                    downloadMetric.requestType,
                    downloadMetric.url,
                    redirectUrl,
                    TimeUtils.toSeconds(downloadMetric.durationMs),
                    downloadMetric.responseCode,
                    downloadMetric.contentLength,
                    downloadMetric.isCompleted
                )
            )
        }
    }
}

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes, the largest fragment the cache sink writes before it starts a
 * new cache file.
 */
private const val DATA_SINK_MAX_FRAGMENT_SIZE_BYTES = 5L * 1024 * 1024

/**
 * All three factories are replaced in place, and a null variant factory stays null.
 */
private fun applyCacheToFactories(factories: DataSourceFactoryHolder, cache: Cache, cacheReadOnly: Boolean) {
    factories.manifestDataSourceFactory = factories.manifestDataSourceFactory.withCache(cache, cacheReadOnly)
    factories.variantDataSourceFactory = factories.variantDataSourceFactory?.withCache(cache, cacheReadOnly)
    factories.dataDataSourceFactory = factories.dataDataSourceFactory.withCache(cache, cacheReadOnly)
}

/**
 * Cached data is read through a FileDataSource, with cache flags 0 and no cache event listener.
 */
private fun DataSource.Factory.withCache(
    cache: Cache,
    cacheReadOnly: Boolean
): DataSource.Factory {
    // A read-only cache gets no data sink, so nothing is written to it
    fun DataSource.Factory.cached() = CacheDataSourceFactory(
        cache,
        this,
        FileDataSource.Factory(),
        if (cacheReadOnly) null
        else CacheDataSinkFactory(cache, DATA_SINK_MAX_FRAGMENT_SIZE_BYTES),
        0,
        null
    )
    // A typed factory stays typed, so cached requests keep their request type.
    val requestFactory = this as? RequestDataSourceFactory ?: return cached()
    return object : RequestDataSourceFactory {
        override fun createDataSource() = requestFactory.cached().createDataSource()
        // Each typed call wraps a fresh factory bound to that request type, so every created
        // source gets its own CacheDataSourceFactory and the upstream request keeps its type.
        override fun createDataSource(type: HttpRequestType) =
            DataSource.Factory { requestFactory.createDataSource(type) }.cached().createDataSource()
    }
}

private fun mergeMediaSources(
    progressiveSource: MediaSource,
    externalSources: List<MediaSource>
): MediaSource {
    // An empty list returns the progressive source itself, with no MergingMediaSource around it.
    // Otherwise the progressive source comes first, followed by the external sources in list
    // order.
    return if (externalSources.isEmpty()) {
        progressiveSource
    } else {
        MergingMediaSource(progressiveSource, *externalSources.toTypedArray())
    }
}

@VisibleForTesting
internal fun createDashSourceFactory(
    factoryHolder: DataSourceFactoryHolder,
    chunkSourceFactory: BitmovinDashChunkSource.BitmovinDashChunkSourceFactory
): BitmovinDashMediaSource.BitmovinDashSourceFactory {
    // Only the holder's manifest factory is read here, and segment loading is left to the given
    // chunk source factory.
    return BitmovinDashMediaSource.BitmovinDashSourceFactory(
        chunkSourceFactory,
        factoryHolder.manifestDataSourceFactory
    )
}

@VisibleForTesting
internal fun createSourceFactory(factoryHolder: DataSourceFactoryHolder): SsMediaSource.Factory {
    // The data factory loads chunks and the manifest factory loads manifests, while the variant
    // factory is never read.
    return SmoothStreamingMediaSource.Factory(
        SmoothStreamingChunkSourceFactory(factoryHolder.dataDataSourceFactory),
        factoryHolder.manifestDataSourceFactory
    )
}

/**
 * An offline item always uses the cache registered for its cache directory as a writable cache and
 * ignores the cache argument. Any other item gets the given cache read-only, and a null cache
 * leaves the factories unchanged.
 */
private fun applyCacheSettings(factories: DataSourceFactoryHolder, sourceItem: SourceItem, cache: Cache?) {
    if (sourceItem is OfflineSourceItem) {
        val cache = CacheRegistry.getCache(sourceItem.cacheDirectory)
        applyCacheToFactories(factories, cache, false)
    } else {
        if (cache != null) applyCacheToFactories(factories, cache, true)
    }
}

/**
 * The product is truncated toward zero, so 1.5 seconds gives 1500 and -0.0009 gives 0. Kotlin's
 * toInt clamps values beyond the Int range to its bounds and turns NaN into 0.
 */
private fun secondsToMillisInt(seconds: Double) = (seconds * 1000).toInt()
