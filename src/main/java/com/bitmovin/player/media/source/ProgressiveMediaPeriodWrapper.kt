package com.bitmovin.player.media.source

import com.bitmovin.player.core.util.ExceptionUtil
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Load error handling of the progressive periods: behaves like the standard one, except that load
 * errors caused by a PlayerException are retried at once, however often they occurred, instead of
 * being handled by the default policy.
 */
internal class ProgressiveMediaPeriodWrapper : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        return  if (ExceptionUtil.isCausedByPlayerException(loadErrorInfo.exception)) {
                // Retry the load without delay, whatever the errorCount.
                0
            } else {
                // All other errors get the standard handling.
                super.getRetryDelayMsFor(loadErrorInfo)
            }
    }
}
