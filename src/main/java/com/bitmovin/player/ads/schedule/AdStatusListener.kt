package com.bitmovin.player.ads.schedule

/**
 * Listens for status changes of a [ScheduledAdItem].
 */
interface AdStatusListener {
    fun onStatusChanged(adItem: ScheduledAdItem, status: AdStatus)
}
