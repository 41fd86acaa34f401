package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.Configuration

/**
 * A configuration was changed.
 */
class ConfigurationUpdatedEvent internal constructor(
    /**
     * The changed configuration
     */
    val configuration: Configuration,
) : BitmovinPlayerEvent()
