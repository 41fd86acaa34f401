package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.Metadata

/**
 * Metadata was met during playback.
 */
class MetadataEvent internal constructor(
    /**
     * The metadata, if it could be read
     */
    val metadata: Metadata?,
    /**
     * The metadata type: "ID3" or "EMSG"
     */
    val type: String,
) : BitmovinPlayerEvent()
