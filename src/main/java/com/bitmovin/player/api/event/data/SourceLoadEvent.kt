package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.media.SourceItem

/**
 * A source starts loading
 */
data class SourceLoadEvent internal constructor(
    /**
     * Source being loaded.
     */
    val source: SourceItem,
) : BitmovinPlayerEvent()
