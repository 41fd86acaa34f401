package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.quality.VideoQuality

/**
 * The quality of the playing video changed.
 */
class VideoPlaybackQualityChangedEvent internal constructor(
    /**
     * The quality now playing, if known
     */
    val newVideoQuality: VideoQuality?,
) : BitmovinPlayerEvent()
