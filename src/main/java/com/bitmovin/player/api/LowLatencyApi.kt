package com.bitmovin.player.api

import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration

/**
 * Provides control over low latency live playback.
 */
interface LowLatencyApi {
    /**
     * Returns the latency the player currently operates at.
     */
    val latency: Double

    /**
     * The low latency catchup configuration.
     */
    var catchupConfiguration: LowLatencySynchronizationConfiguration?

    /**
     * The low latency fallback configuration.
     */
    var fallbackConfiguration: LowLatencySynchronizationConfiguration?

    /**
     * The target latency the player should operate at.
     */
    var targetLatency: Double
}
