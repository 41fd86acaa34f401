package com.bitmovin.player.api.event.data

/**
 * A problem occurred that playback can go on from.
 */
class WarningEvent internal constructor(
    /**
     * The warning code
     */
    val code: Int,
    /**
     * The warning message
     */
    val message: String,
) : BitmovinPlayerEvent()
