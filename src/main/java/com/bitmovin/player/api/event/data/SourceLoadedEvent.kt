package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.media.SourceItem

/**
 * A source was loaded.
 */
class SourceLoadedEvent internal constructor(
    /**
     * The loaded source
     */
    val sourceItem: SourceItem?,
) : BitmovinPlayerEvent()
