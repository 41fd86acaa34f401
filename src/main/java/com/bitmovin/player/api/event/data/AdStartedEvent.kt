package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.model.advertising.Ad

/**
 * An ad started playing.
 */
class AdStartedEvent internal constructor(
    /**
     * The kind of source the ad came from
     */
    val clientType: AdSourceType?,
    /**
     * The click-through URL of the ad, if it has one
     */
    val clickThroughUrl: String?,
    /**
     * The index of the ad in its queue
     */
    val indexInQueue: Int,
    /**
     * The duration of the ad in seconds
     */
    val duration: Double,
    /**
     * The content time in seconds at which the ad was scheduled
     */
    val timeOffset: Double,
    /**
     * The position of the ad as it was scheduled
     */
    val position: String?,
    /**
     * The time in seconds after which the ad can be skipped; not skippable when negative
     */
    val skipOffset: Double,
    ad: Ad?,
) : AdEvent(ad)
