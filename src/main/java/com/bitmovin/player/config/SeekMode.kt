package com.bitmovin.player.config

/**
 * How a seek target is matched to the stream's sync points.
 */
enum class SeekMode {
    EXACT,
    CLOSEST_SYNC,
    PREVIOUS_SYNC,
    NEXT_SYNC,
}
