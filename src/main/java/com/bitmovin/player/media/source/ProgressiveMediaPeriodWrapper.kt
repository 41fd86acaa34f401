package com.bitmovin.player.media.source

import android.net.Uri
import com.bitmovin.player.core.util.ExceptionUtil
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import java.io.IOException

/**
 * ProgressiveMediaPeriod that behaves like the standard one, except that load errors
 * caused by a PlayerException are retried with a reset error count instead of being
 * handled by the load error handling policy.
 */
internal class ProgressiveMediaPeriodWrapper(
    uri: Uri,
    dataSource: DataSource,
    extractorsFactory: ExtractorsFactory,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    listener: ProgressiveMediaPeriod.Listener,
    allocator: Allocator,
    customCacheKey: String?,
    continueLoadingCheckIntervalBytes: Int
) : ProgressiveMediaPeriod(
    uri,
    dataSource,
    extractorsFactory,
    drmSessionManager,
    drmEventDispatcher,
    loadErrorHandlingPolicy,
    mediaSourceEventDispatcher,
    listener,
    allocator,
    customCacheKey,
    continueLoadingCheckIntervalBytes
) {
    /**
     * For errors caused by a PlayerException the count is reset on every failure, so the policy's
     * retry limit never applies to them and the load keeps being retried.
     */
    override fun onLoadError(
        loadable: ExtractingLoadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): Loader.LoadErrorAction {
        return  if (ExceptionUtil.isCausedByPlayerException(error)) {
                // Retry the load and wipe any existing errorCount.
                Loader.RETRY_RESET_ERROR_COUNT
            } else {
                // All other errors get the standard handling, which consults the
                // LoadErrorHandlingPolicy.
                super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount)
            }
    }
}
