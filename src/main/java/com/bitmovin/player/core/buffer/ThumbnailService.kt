package com.bitmovin.player.core.buffer

import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.core.PlayerComponent2

/**
 * The thumbnail service: the thumbnail of the loaded source's thumbnail track at a time.
 */
interface ThumbnailService : PlayerComponent2 {
    fun getThumbnail(time: Double): Thumbnail?
}
