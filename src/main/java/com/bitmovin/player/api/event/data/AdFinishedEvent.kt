package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.Ad

/**
 * An ad finished playing.
 */
class AdFinishedEvent internal constructor(
    ad: Ad?,
) : AdEvent(ad)
