package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.advertising.AdBreak
import com.bitmovin.player.model.advertising.AdConfiguration

/**
 * An advertising manifest is being loaded.
 */
class AdManifestLoadEvent internal constructor(
    /**
     * Related ad configuration
     */
    val adConfiguration: AdConfiguration,
    adBreak: AdBreak? = null,
) : AdBreakEvent(adBreak)
