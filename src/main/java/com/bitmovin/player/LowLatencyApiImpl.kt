/*
 * Sends each low latency read and write to the local player, except while isCasting reports a cast
 * session. isCasting is checked again on every access, so starting or ending casting takes effect
 * on the next call.
 */
package com.bitmovin.player

import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration

/**
 * Low latency control of the local player. While casting the receiver keeps its own latency, so
 * reads give the defaults and writes are ignored.
 */
internal class LowLatencyApiImpl(
    private val localPlayer: LocalPlayer,
    isStalled: () -> Boolean,
    time: () -> Double,
    private val isCasting: () -> Boolean,
) : LowLatencyApi {
    override val latency: Double
        get() = if (isCasting()) 0.0 else localPlayer.getLatency()

    override var catchupConfiguration: LowLatencySynchronizationConfiguration?
        get() = if (isCasting()) null else localPlayer.getCatchupConfiguration()
        set(value) {
            if (!isCasting()) localPlayer.setCatchupConfiguration(value)
        }

    override var fallbackConfiguration: LowLatencySynchronizationConfiguration?
        get() = if (isCasting()) null else localPlayer.getFallbackConfiguration()
        set(value) {
            if (!isCasting()) localPlayer.setFallbackConfiguration(value)
        }

    /**
     * While casting, -1.0 is returned as the target and the setter drops the value. A target
     * written while casting is not applied to the local player when casting ends.
     */
    override var targetLatency: Double
        get() = if (isCasting()) -1.0 else localPlayer.getTargetLatency()
        set(value) {
            if (!isCasting()) localPlayer.setTargetLatency(value)
        }
}
