package com.bitmovin.player.api.event.data

/**
 * An ad was clicked.
 */
class AdClickedEvent internal constructor(
    /**
     * The click-through URL of the ad, if it has one
     */
    val clickThroughUrl: String?,
) : BitmovinPlayerEvent()
