package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.Ad

/**
 * An ad was skipped.
 */
class AdSkippedEvent internal constructor(
    ad: Ad?,
) : AdEvent(ad)
