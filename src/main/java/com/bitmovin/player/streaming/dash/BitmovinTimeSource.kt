/*
 * Supplies the DASH media source with a time offset from the clock source while that source is
 * running, else from the device clocks, and never asks for wall-clock sync.
 */
package com.bitmovin.player.streaming.dash

import android.os.SystemClock
import com.bitmovin.player.core.live.ClockSource
import com.bitmovin.player.core.takeIfRunning
import com.bitmovin.player.media.source.dash.BitmovinDashMediaSource

@Suppress("UnstableApiUsage")
class BitmovinTimeSource(private val clockSyncService: ClockSource) : BitmovinDashMediaSource.DashMediaSourceTimeDelegate {
    /**
     * The fallback, currentTimeMillis minus elapsedRealtime, is wall-clock time minus time since
     * boot, an offset rather than a timestamp.
     */
    override fun getCurrentTimeMs(): Long =
        clockSyncService.takeIfRunning()?.getTimeOffset()
            ?: (System.currentTimeMillis() - SystemClock.elapsedRealtime())

    override fun shouldSyncToWallClock(): Boolean =
        false

    override fun awaitSynchronization() {
        clockSyncService.takeIfRunning()?.awaitSynchronization()
    }
}
