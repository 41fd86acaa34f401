package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.licensing.LicenseData

/**
 * The player licence was granted.
 */
class LicenseValidatedEvent internal constructor(
    /**
     * The data the licence server returned
     */
    val data: LicenseData,
) : BitmovinPlayerEvent()
