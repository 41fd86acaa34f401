/*
 * Two media types: audio and video.
 */
package com.bitmovin.player.model

enum class MediaType {
    AUDIO,
    VIDEO,
}
