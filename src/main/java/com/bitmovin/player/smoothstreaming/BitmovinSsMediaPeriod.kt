package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.streaming.retry.RetryingChunkSampleStream
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaPeriod
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * Custom SsMediaPeriod using RetryingChunkSampleStream as implementation for ChunkSampleStream.
 */
internal class BitmovinSsMediaPeriod(
    manifest: SsManifest,
    chunkSourceFactory: SsChunkSource.Factory,
    mediaTransferListener: TransferListener?,
    compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    manifestLoaderErrorThrower: LoaderErrorThrower,
    allocator: Allocator
) : SsMediaPeriod(manifest, chunkSourceFactory, mediaTransferListener, compositeSequenceableLoaderFactory,
                  drmSessionManager, drmEventDispatcher, loadErrorHandlingPolicy, mediaSourceEventDispatcher,
                  manifestLoaderErrorThrower, allocator) {

    /**
     * Replaces the stock stream creation so that every selected track is loaded through a
     * RetryingChunkSampleStream.
     */
    override fun buildSampleStream(
        selection: TrackSelection,
        positionUs: Long
    ): ChunkSampleStream<SsChunkSource> {
        // The track group's position is used as the stream element index, so trackGroups must be
        // in the same order as manifest.streamElements, and the selection's group must be one of
        // them.
        val streamElementIndex = trackGroups.indexOf(selection.trackGroup)
        val chunkSource = chunkSourceFactory.createChunkSource(manifestLoaderErrorThrower, manifest,
                                                               streamElementIndex, selection, transferListener)
        val streamElement = manifest.streamElements[streamElementIndex]

        // The stream element's type becomes the stream's track type, and the two nulls mean no
        // embedded tracks; this period serves as the stream's callback.
        return RetryingChunkSampleStream(
            streamElement.type, null,
            null, chunkSource,
            this, allocator, positionUs,
            drmSessionManager, drmEventDispatcher,
            loadErrorHandlingPolicy, mediaSourceEventDispatcher
        )
    }
}
