package com.bitmovin.player.config.quality

/**
 * An audio quality of the stream. Bitrate in bps.
 */
data class AudioQuality(
    val id: String? = null,
    val label: String? = null,
    val bitrate: Int = 0,
    val codec: String? = null,
)
