package com.bitmovin.player.exoplayer.drm

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.takeIfRunning
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.KeysExpiredException
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * A listener for DRM session errors that reports DRM errors to the [deficiencyService].
 */
internal class DrmErrorListener(
    private val deficiencyService: DeficiencyService
) : DrmSessionEventListener {

    override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, error: Exception) {
        logger.error("DRM Session error: ", error)
        // The error is always logged, but it is reported only while the deficiency service is
        // running.
        deficiencyService.takeIfRunning()?.apply {
            // HTTP failures map to 3011 with the status code, expired keys to 4004, and anything
            // else to 4000 with the exception message. A licence request's failure comes wrapped.
            val bitmovinError = when (val cause = (error as? MediaDrmCallbackException)?.cause ?: error) {
                is HttpDataSource.InvalidResponseCodeException -> ErrorEvent(3011, createMessage(3011, cause.responseCode.toString()), error)
                is KeysExpiredException -> ErrorEvent(4004, createMessage(4004), error)
                else -> ErrorEvent(4000, createMessage(4000, error.message), error)
            }
            report(bitmovinError)
        }
    }
}
