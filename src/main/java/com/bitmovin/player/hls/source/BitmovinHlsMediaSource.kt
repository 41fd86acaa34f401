package com.bitmovin.player.hls.source

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * HLS media source whose periods are BitmovinHlsMediaPeriod instead of the stock HLS period; all
 * construction arguments go unchanged to HlsMediaSource.
 */
internal class BitmovinHlsMediaSource(
    mediaItem: MediaItem,
    dataSourceFactory: HlsDataSourceFactory,
    extractorFactory: HlsExtractorFactory,
    compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
    drmSessionManager: DrmSessionManager,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    playlistTracker: HlsPlaylistTracker,
    allowChunklessPreparation: Boolean,
    metadataType: Int,
    useSessionKeys: Boolean
) : HlsMediaSource(
    mediaItem,
    dataSourceFactory,
    extractorFactory,
    compositeSequenceableLoaderFactory,
    drmSessionManager,
    loadErrorHandlingPolicy,
    playlistTracker,
    allowChunklessPreparation,
    metadataType,
    useSessionKeys
) {

    class Factory(
        hlsDataSourceFactory: HlsDataSourceFactory
    ) : HlsMediaSource.Factory(hlsDataSourceFactory) {

        override fun createMediaSource(mediaItem: MediaItem): HlsMediaSource {
            // Throws if the media item has no playback properties, so callers must supply an item
            // built with a URI.
            val playbackProperties: MediaItem.PlaybackProperties = mediaItem.playbackProperties!!
            // Stream keys set on the media item win; the factory's own keys are only a fallback
            // when the item has none.
            val streamKeys =
                if (playbackProperties.streamKeys.isEmpty()) {
                    this.streamKeys
                } else {
                    playbackProperties.streamKeys
                }

            // With any stream keys in effect, playlists are parsed through a filtering parser so
            // that only the keyed variants and renditions remain.
            val playlistParserFactory: HlsPlaylistParserFactory =
                if (streamKeys.isEmpty()) this.playlistParserFactory
                else FilteringHlsPlaylistParserFactory(this.playlistParserFactory, streamKeys)

            val newMediaItem = mediaItem.buildUpon().run {
                // The factory's fallback keys are copied into the new item so that it matches the
                // filtering applied above; an item's own keys are never replaced.
                if (playbackProperties.streamKeys.isEmpty() && streamKeys.isNotEmpty()) {
                    setStreamKeys(streamKeys)
                }
                // The factory's tag is only applied when the media item has none
                if (playbackProperties.tag == null) {
                    this@Factory.tag
                } else {
                    null
                }?.let { setTag(it) }
                build()
            }

            // A DRM session manager set on the factory takes precedence over one derived from the
            // media item.
            val drmSessionManager =
                this.drmSessionManager ?: mediaSourceDrmHelper.create(mediaItem)

            return BitmovinHlsMediaSource(
                newMediaItem,
                hlsDataSourceFactory,
                extractorFactory,
                compositeSequenceableLoaderFactory,
                drmSessionManager,
                loadErrorHandlingPolicy,
                playlistTrackerFactory.createTracker(
                    this.hlsDataSourceFactory,
                    loadErrorHandlingPolicy,
                    playlistParserFactory
                ),
                allowChunklessPreparation,
                metadataType,
                useSessionKeys
            )
        }
    }

    /**
     * Each call builds a new BitmovinHlsMediaPeriod that shares this source's playlist tracker,
     * data source factory and DRM session manager.
     */
    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long
    ): MediaPeriod {
        val eventDispatcher = createEventDispatcher(id)
        return BitmovinHlsMediaPeriod(
            extractorFactory,
            playlistTracker,
            dataSourceFactory,
            mediaTransferListener,
            drmSessionManager,
            createDrmEventDispatcher(id),
            loadErrorHandlingPolicy,
            eventDispatcher,
            allocator,
            compositeSequenceableLoaderFactory,
            allowChunklessPreparation,
            metadataType,
            useSessionKeys
        )
    }
}
