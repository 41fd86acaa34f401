package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.AdBreak

/**
 * The base class for advertising events that hold information about an [AdBreak].
 */
abstract class AdBreakEvent(
    /**
     * Related ad break
     */
    val adBreak: AdBreak? = null,
) : BitmovinPlayerEvent()
