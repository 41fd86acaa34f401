package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.AdQuartile

/**
 * An ad reached a quartile of its duration.
 */
class AdQuartileEvent internal constructor(
    /**
     * The quartile that was reached
     */
    val quartile: AdQuartile,
) : BitmovinPlayerEvent()
