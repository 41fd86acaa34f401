package com.bitmovin.player.ads.schedule

/**
 * Receives the ad that is being played.
 */
internal interface ScheduledAdReceiver {
    fun setScheduledAd(scheduledAd: ScheduledAdItem?)
}
