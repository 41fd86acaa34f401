package com.bitmovin.player.api.event.data

import com.bitmovin.player.model.drm.DrmData

/**
 * DRM data has been parsed.
 */
class DrmDataParsedEvent internal constructor(
    /**
     * Newly parsed DRM data instance
     */
    val data: DrmData,
) : BitmovinPlayerEvent()
