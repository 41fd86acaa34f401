package com.bitmovin.player.config.quality

/**
 * A video quality of the stream. Bitrate in bps.
 */
data class VideoQuality(
    val id: String? = null,
    val label: String? = null,
    val bitrate: Int = 0,
    val codec: String? = null,
    val frameRate: Float = 0f,
    val width: Int = 0,
    val height: Int = 0,
)
