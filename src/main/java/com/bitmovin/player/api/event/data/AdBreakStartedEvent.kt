package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.AdBreak

/**
 * An ad break started.
 */
class AdBreakStartedEvent internal constructor(
    adBreak: AdBreak?,
) : AdBreakEvent(adBreak)
