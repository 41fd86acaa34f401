package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.core.util.ExceptionUtil
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import com.google.android.exoplayer2.upstream.ParsingLoadable
import java.io.IOException

/**
 * Smooth Streaming source that creates SmoothStreamingMediaPeriod periods and retries errors that
 * ExceptionUtil reports as retryable without counting them.
 */
internal class SmoothStreamingMediaSource : SsMediaSource {

    constructor(
        mediaItem: MediaItem,
        manifest: SsManifest?,
        dataSourceFactory: DataSource.Factory?,
        manifestParser: ParsingLoadable.Parser<out SsManifest>?,
        chunkSourceFactory: SsChunkSource.Factory,
        compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
        drmSessionManager: DrmSessionManager,
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        livePresentationDelayMs: Long
    ) : super(
        mediaItem,
        manifest,
        dataSourceFactory,
        manifestParser,
        chunkSourceFactory,
        compositeSequenceableLoaderFactory,
        drmSessionManager,
        loadErrorHandlingPolicy,
        livePresentationDelayMs
    )

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long
    ): SmoothStreamingMediaPeriod {
        val mediaPeriod = SmoothStreamingMediaPeriod(
            manifest,
            chunkSourceFactory,
            mediaTransferListener,
            compositeSequenceableLoaderFactory,
            drmSessionManager,
            createDrmEventDispatcher(id),
            loadErrorHandlingPolicy,
            createEventDispatcher(id),
            manifestLoaderErrorThrower,
            allocator
        )
        // The period is added to the base class's mediaPeriods list, which the base class uses to
        // pass manifest updates to its periods and which it clears on release.
        mediaPeriods.add(mediaPeriod)
        return mediaPeriod
    }

    override fun onLoadError(
        loadable: ParsingLoadable<SsManifest>,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): Loader.LoadErrorAction {
        // Matching errors are retried without counting towards the error count
        return if (ExceptionUtil.isCausedByPlayerException(error)) {
            Loader.RETRY_RESET_ERROR_COUNT
        } else {
            // Other errors use the base class handling, which applies loadErrorHandlingPolicy to
            // errorCount.
            super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount)
        }
    }

    internal class Factory constructor(
        chunkSourceFactory: SsChunkSource.Factory,
        manifestDataSourceFactory: DataSource.Factory?
    ) : SsMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory) {

        override fun createMediaSource(mediaItem: MediaItem): SsMediaSource {
            // Throws if the media item has no playback properties.
            val playbackProperties = mediaItem.playbackProperties!!
            var manifestParser = manifestParser
            // Stream keys on the media item take precedence over the keys set on this factory.
            val streamKeys =
                if (playbackProperties.streamKeys.isNotEmpty()) {
                    playbackProperties.streamKeys
                } else {
                    streamKeys
                }

            // A parser set on the factory is used as it is and is never wrapped for stream-key
            // filtering. The default parser is filtered only when there are keys.
            if (manifestParser == null) {
                manifestParser = SsManifestParser()
                if (streamKeys.isNotEmpty()) {
                    manifestParser =
                        FilteringManifestParser(manifestParser as SsManifestParser, streamKeys)
                }
            }

            val mediaItemBuilder = mediaItem.buildUpon()
            var tag = tag
            // A tag already on the media item wins. The factory tag is applied only when the item
            // has none.
            if (playbackProperties.tag != null) {
                tag = null
            }
            if (tag != null) mediaItemBuilder.setTag(tag)
            // Factory keys are copied onto the item only when the item had none, so the item
            // carries the keys used for filtering.
            if (playbackProperties.streamKeys.isEmpty() && streamKeys.isNotEmpty()) {
                mediaItemBuilder.setStreamKeys(streamKeys)
            }
            val mediaItemWithTagAndKeys = mediaItemBuilder.build()
            val manifestDataSourceFactory = manifestDataSourceFactory
            val chunkSourceFactory = chunkSourceFactory
            val compositeSequenceableLoaderFactory = compositeSequenceableLoaderFactory
            var drmSessionManager = drmSessionManager
            // A DRM session manager for this item is created when the factory has none. The !!
            // below relies on this result being non-null.
            if (drmSessionManager == null) {
                drmSessionManager = mediaSourceDrmHelper.create(mediaItem)
            }
            val loadErrorHandlingPolicy = loadErrorHandlingPolicy
            val livePresentationDelayMs = livePresentationDelayMs
            // No manifest is passed in, so it is loaded through manifestDataSourceFactory and
            // parsed with manifestParser.
            return SmoothStreamingMediaSource(
                mediaItemWithTagAndKeys,
                null,
                manifestDataSourceFactory,
                manifestParser,
                chunkSourceFactory,
                compositeSequenceableLoaderFactory,
                drmSessionManager!!,
                loadErrorHandlingPolicy,
                livePresentationDelayMs
            )
        }
    }
}
