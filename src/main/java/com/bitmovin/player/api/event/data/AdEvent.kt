package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.Ad

/**
 * The base class for advertising events that hold information about an [Ad].
 */
abstract class AdEvent(
    /**
     * Related ad
     */
    val ad: Ad? = null,
) : BitmovinPlayerEvent()
