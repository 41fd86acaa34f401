package com.bitmovin.player.model.advertising

/**
 * The quartiles of a linear ad's duration that are reported while it plays.
 */
enum class AdQuartile {
    FIRST_QUARTILE,
    MID_POINT,
    THIRD_QUARTILE
}
