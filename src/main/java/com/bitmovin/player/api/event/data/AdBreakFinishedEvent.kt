package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.AdBreak

/**
 * An ad break finished.
 */
class AdBreakFinishedEvent internal constructor(
    adBreak: AdBreak?,
) : AdBreakEvent(adBreak)
