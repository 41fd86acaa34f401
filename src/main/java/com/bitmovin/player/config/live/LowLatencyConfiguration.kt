package com.bitmovin.player.config.live

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Low-latency live settings.
 */
@Parcelize
class LowLatencyConfiguration(
    /** Target latency in seconds. */
    var targetLatency: Double = 5.0,
    var catchupConfiguration: LowLatencySynchronizationConfiguration = LowLatencySynchronizationConfiguration(playbackRate = 1.2),
    var fallbackConfiguration: LowLatencySynchronizationConfiguration = LowLatencySynchronizationConfiguration(playbackRate = 0.95),
) : Parcelable
