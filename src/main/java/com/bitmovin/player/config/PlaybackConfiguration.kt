package com.bitmovin.player.config

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Playback options.
 */
@Parcelize
class PlaybackConfiguration(
    /** Whether playback starts as soon as the source is loaded. Default is false. */
    @SerializedName("autoplay")
    var isAutoplayEnabled: Boolean = false,
    /** Whether tunneled playback is used for non-VR sources. Default is false. */
    @SerializedName("tunneledPlayback")
    var isTunneledPlaybackEnabled: Boolean = false,
    /** Whether time shifting is allowed in live streams. Default is true. */
    @SerializedName("timeShift")
    var isTimeShiftEnabled: Boolean = true,
    /** Preferred video codecs, first one first. */
    var videoCodecPriority: Array<String>? = null,
    /** Preferred audio codecs, first one first. */
    var audioCodecPriority: Array<String>? = null,
) : Configuration()
