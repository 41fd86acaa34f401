package com.bitmovin.player.config.live

import com.bitmovin.player.config.Configuration
import kotlinx.android.parcel.Parcelize

/**
 * Live stream options.
 */
@Parcelize
class LiveConfiguration(
    /** Low-latency settings; low latency is used when this is set. */
    var lowLatencyConfiguration: LowLatencyConfiguration? = null,
    /** Distance in seconds from the live edge to start at; a negative value leaves the stream's default. */
    var liveEdgeOffset: Double = -1.0,
    /** How far back (negative seconds) a live stream may be time-shifted. */
    var minTimeShiftBufferDepth: Double = -40.0,
    /** Time sources used to synchronize the clock, tried in order. */
    var synchronization: List<SynchronizationConfigurationEntry> = emptyList(),
) : Configuration()
