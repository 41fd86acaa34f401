package com.bitmovin.player.config.live

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * How the player gets back to the target latency: by a changed playback rate beyond
 * [playbackRateThreshold] seconds off target, or by a seek beyond [seekThreshold] seconds.
 */
@Parcelize
data class LowLatencySynchronizationConfiguration(
    var playbackRateThreshold: Double = 0.5,
    var seekThreshold: Double = 5.0,
    var playbackRate: Double = 1.0,
) : Parcelable
