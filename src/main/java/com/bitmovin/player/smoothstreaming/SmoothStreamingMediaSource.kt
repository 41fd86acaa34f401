package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.core.util.ExceptionUtil
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Smooth Streaming sources of the player: ExoPlayer's SsMediaSource, whose manifest and chunk
 * loads retry errors caused by a player exception without counting them.
 */
internal object SmoothStreamingMediaSource {
    private class RetryPolicy : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // Matching errors are retried at once, however often they occurred. Other errors use
            // the default handling, which applies to errorCount.
            return if (ExceptionUtil.isCausedByPlayerException(loadErrorInfo.exception)) 0
            else super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    // No manifest is passed in, so it is loaded through manifestDataSourceFactory.
    @Suppress("FunctionName")
    fun Factory(
        chunkSourceFactory: SsChunkSource.Factory,
        manifestDataSourceFactory: DataSource.Factory?
    ): SsMediaSource.Factory =
        SsMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory).setLoadErrorHandlingPolicy(RetryPolicy())
}
