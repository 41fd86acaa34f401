package com.bitmovin.player.api.event.data

/**
 * Playback was started.
 */
class PlayEvent internal constructor(
    /**
     * The playback time in seconds
     */
    val time: Double,
) : BitmovinPlayerEvent()
