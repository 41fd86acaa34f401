package com.bitmovin.player.util

import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.config.track.Cue
import com.bitmovin.player.datasource.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper

/**
 * Conversions between the player's subtitle cues and ExoPlayer's.
 */
object CueConverter {
    object CastUtils {
        @JvmStatic
        fun createExoPlayerCueFromBitmovinCue(cue: Cue): com.google.android.exoplayer2.text.Cue =
            com.google.android.exoplayer2.text.Cue.Builder().setText(cue.text ?: "").build()
    }

    /**
     * Offline Widevine licences: each call runs on a fresh [OfflineLicenseHelper] against the licence server.
     */
    object DrmCallbacks {
        const val TAG = "DrmCallbacks"

        private fun <T> withHelper(licenseUrl: String?, userAgent: String, block: (OfflineLicenseHelper) -> T): T {
            val helper = OfflineLicenseHelper.newWidevineInstance(
                licenseUrl ?: "", DefaultHttpDataSourceFactory(userAgent, null), DrmSessionEventListener.EventDispatcher()
            )
            try {
                return block(helper)
            } finally {
                helper.release()
            }
        }

        /** The remaining licence and playback durations, in seconds. */
        @Throws(DrmSession.DrmSessionException::class)
        fun getLicenseDurations(keySetId: ByteArray, licenseUrl: String?, userAgent: String): android.util.Pair<Long, Long>? =
            withHelper(licenseUrl, userAgent) { it.getLicenseDurationRemainingSec(keySetId) }

        /** Renews the licence of [keySetId]; returns the renewed keySetId. */
        @Throws(DrmSession.DrmSessionException::class)
        fun renewLicense(keySetId: ByteArray, drmConfiguration: DRMConfiguration, userAgent: String): ByteArray =
            withHelper(drmConfiguration.licenseUrl, userAgent) { it.renewLicense(keySetId) }

        /** Opens the stored keys of [keySetId]; throws if they cannot be restored. */
        @Throws(DrmSession.DrmSessionException::class)
        fun restoreLicense(keySetId: ByteArray, drmConfiguration: DRMConfiguration, userAgent: String) {
            getLicenseDurations(keySetId, drmConfiguration.licenseUrl, userAgent)
        }

        /** Downloads an offline licence for [format]; returns its keySetId. */
        @Throws(DrmSession.DrmSessionException::class)
        fun acquireLicense(format: Format, drmConfiguration: DRMConfiguration, userAgent: String): ByteArray? =
            withHelper(drmConfiguration.licenseUrl, userAgent) { it.downloadLicense(format) }

        @Throws(DrmSession.DrmSessionException::class)
        fun releaseLicense(keySetId: ByteArray, drmConfiguration: DRMConfiguration, userAgent: String) {
            withHelper(drmConfiguration.licenseUrl, userAgent) { it.releaseLicense(keySetId) }
        }
    }
}
