package com.bitmovin.player.api.event.data

/**
 * The size of the video changed.
 */
class VideoSizeChangedEvent internal constructor(
    /**
     * The new width-to-height ratio of the video
     */
    val aspectRatio: Float,
) : BitmovinPlayerEvent()
