package com.bitmovin.player.api.event.data

/**
 * An ad was scheduled.
 */
class AdScheduledEvent internal constructor(
    /**
     * The number of ads scheduled so far
     */
    val numberOfAds: Int,
) : BitmovinPlayerEvent()
