package com.bitmovin.player.ads.schedule

/**
 * Window checks of the ad queue: when an ad is loaded ahead of its time and when it is played.
 */
internal object AdTiming {
    /** Seconds before its time in which an ad is loaded. */
    private const val LOAD_AHEAD = 10.0

    fun isInWindow(adItem: ScheduledAdItem, currentTime: Double, duration: Double): Boolean =
        adItem.resolveTimeOffset(duration) - currentTime <= LOAD_AHEAD

    fun isPlayable(adItem: ScheduledAdItem, currentTime: Double, duration: Double): Boolean =
        adItem.status == AdStatus.LOADED && adItem.resolveTimeOffset(duration) <= currentTime
}
