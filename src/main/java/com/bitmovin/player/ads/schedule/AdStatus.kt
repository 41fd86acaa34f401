package com.bitmovin.player.ads.schedule

/**
 * The load state of a [ScheduledAdItem].
 */
enum class AdStatus {
    NOT_LOADED,
    LOADING,
    LOADED,
    ERROR
}
