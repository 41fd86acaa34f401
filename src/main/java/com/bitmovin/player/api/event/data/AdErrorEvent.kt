package com.bitmovin.player.api.event.data

/**
 * An ad could not be loaded or played.
 */
class AdErrorEvent internal constructor(
    /**
     * The error code
     */
    val code: Int,
    /**
     * The error message
     */
    val message: String?,
) : BitmovinPlayerEvent()
