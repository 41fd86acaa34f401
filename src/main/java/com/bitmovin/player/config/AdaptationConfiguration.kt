package com.bitmovin.player.config

import com.bitmovin.player.config.adaptation.VideoAdaptation
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * Configurations for the adaptation algorithm used by the player.
 */
@Parcelize
class AdaptationConfiguration(
    /**
     * Initial streaming bitrate in bps.
     *
     * The default value is -1, this means a value is selected by the player.
     */
    var startupBitrate: Int = -1,
    /**
     * The maximum video bitrate in bps that can be selected automatically.
     */
    var maxSelectableVideoBitrate: Int = DEFAULT_MAX_SELECTABLE_VIDEO_BITRATE,
    /**
     * Defines whether to pause (true) or do not pause (false) the playback when a buffering event
     * occurs.
     *
     * Default is true.
     */
    @SerializedName("allowRebuffering")
    var isAllowRebuffering: Boolean = true,
    /**
     * Defines if the player will load video segments before playback is started.
     *
     * Default is true.
     */
    var preload: Boolean = DEFAULT_PRELOAD,
) : Configuration() {
    // Not written to the parcel
    @IgnoredOnParcel
    var videoAdaptation: VideoAdaptation? = null

    companion object {
        @JvmStatic
        val DEFAULT_MAX_SELECTABLE_VIDEO_BITRATE = Int.MAX_VALUE

        @JvmStatic
        val DEFAULT_PRELOAD = true
    }
}
