package com.bitmovin.player.config.media

/**
 * Kind of stream a source item plays.
 */
enum class MediaSourceType {
    DASH,
    HLS,
    SMOOTH,
    PROGRESSIVE,
}
