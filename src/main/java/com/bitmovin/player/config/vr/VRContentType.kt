package com.bitmovin.player.config.vr

/**
 * Kind of VR content; NONE for a flat video.
 */
enum class VRContentType {
    NONE,
    SINGLE,
    TAB,
}
