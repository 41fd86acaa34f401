/*
 * Chunk sample stream that changes only how load errors are handled. Errors that ExceptionUtil
 * ties to a player exception are retried with the error count reset. Every other error goes to
 * ChunkSampleStream's own handling, which follows the given load error handling policy.
 */
package com.bitmovin.player.streaming.retry

import com.bitmovin.player.core.util.ExceptionUtil
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.SequenceableLoader
import com.google.android.exoplayer2.source.chunk.Chunk
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream
import com.google.android.exoplayer2.source.chunk.ChunkSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import java.io.IOException

@Suppress("UnstableApiUsage")
class RetryingChunkSampleStream<T : ChunkSource> : ChunkSampleStream<T> {
    
    /**
     * Passes every argument to ChunkSampleStream unchanged, so loading, buffering and DRM work as
     * in the base stream.
     */
    constructor(
        primaryTrackType: Int,
        embeddedTrackTypes: IntArray?,
        embeddedTrackFormats: Array<Format>?,
        chunkSource: T,
        callback: SequenceableLoader.Callback<ChunkSampleStream<T>>,
        allocator: Allocator,
        positionUs: Long,
        drmSessionManager: DrmSessionManager,
        drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher
    ) : super(
        primaryTrackType,
        embeddedTrackTypes,
        embeddedTrackFormats,
        chunkSource,
        callback,
        allocator,
        positionUs,
        drmSessionManager,
        drmEventDispatcher,
        loadErrorHandlingPolicy,
        mediaSourceEventDispatcher
    )

    /**
     * Runs when a chunk load fails and tells the loader what to do next.
     */
    override fun onLoadError(
        loadable: Chunk, elapsedRealtimeMs: Long, loadDurationMs: Long,
        error: IOException, errorCount: Int
    ): Loader.LoadErrorAction {
        // Resetting the count means a later ordinary error starts again from one, so these retries
        // never bring the stream closer to giving up.
        return if (ExceptionUtil.isCausedByPlayerException(error)) {
            // Errors caused by a player exception are retried without counting towards the error limit
            Loader.RETRY_RESET_ERROR_COUNT
        } else {
            super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount)
        }
    }
}
