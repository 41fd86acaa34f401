package com.bitmovin.player.hls.source

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.hls.HlsChunkSource
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaPeriod
import com.google.android.exoplayer2.source.hls.HlsSampleStreamWrapper
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * An HlsMediaPeriod that builds Bitmovin sample stream wrappers whose media requests carry a type
 * derived from the track type.
 */
@Suppress("UnstableApiUsage")
class BitmovinHlsMediaPeriod :
    HlsMediaPeriod {

    constructor(
        extractorFactory: HlsExtractorFactory, playlistTracker: HlsPlaylistTracker,
        dataSourceFactory: HlsDataSourceFactory, mediaTransferListener: TransferListener?,
        drmSessionManager: DrmSessionManager,
        drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        eventDispatcher: MediaSourceEventListener.EventDispatcher, allocator: Allocator,
        compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
        allowChunklessPreparation: Boolean,
        metadataType: Int,
        useSessionKeys: Boolean
    ) : super(
        extractorFactory,
        playlistTracker,
        dataSourceFactory,
        mediaTransferListener,
        drmSessionManager,
        drmEventDispatcher,
        loadErrorHandlingPolicy,
        eventDispatcher,
        allocator,
        compositeSequenceableLoaderFactory,
        allowChunklessPreparation,
        metadataType,
        useSessionKeys
    )

    override fun buildSampleStreamWrapper(
        trackType: Int, playlistUrls: Array<Uri>, playlistFormats: Array<Format?>,
        muxedAudioFormat: Format?, muxedCaptionFormats: List<Format?>?,
        overridingDrmInitData: MutableMap<String, DrmInitData>, positionUs: Long
    ): HlsSampleStreamWrapper {
        // Media loads for this track go out as the data type DataTypeMapper gives for trackType,
        // while other types like DRM keep theirs. The timestampAdjusterProvider is shared by all
        // chunk sources of the period.
        val chunkSource: HlsChunkSource = HlsChunkSource(
            extractorFactory,
            playlistTracker,
            playlistUrls,
            playlistFormats,
            RemappingHlsDataSourceFactory(DataTypeMapper.map(trackType), this.dataSourceFactory),
            mediaTransferListener,
            timestampAdjusterProvider,
            muxedCaptionFormats
        )

        // All wrappers share the period's allocator, DRM session manager, error policy and
        // dispatchers. The chunk source is the part that depends on the track.
        return BitmovinSampleStreamWrapper(
            trackType,
            this,
            chunkSource,
            overridingDrmInitData,
            allocator,
            positionUs,
            muxedAudioFormat,
            drmSessionManager,
            drmEventDispatcher,
            loadErrorHandlingPolicy,
            eventDispatcher,
            metadataType
        )
    }
}
