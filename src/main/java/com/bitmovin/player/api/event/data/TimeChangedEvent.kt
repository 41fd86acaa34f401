package com.bitmovin.player.api.event.data

/**
 * The playback time changed.
 */
class TimeChangedEvent internal constructor(
    /**
     * The playback time in seconds
     */
    val time: Double,
) : BitmovinPlayerEvent()
