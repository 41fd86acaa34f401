package com.bitmovin.player.api

import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType

/**
 * Provides access to the player's buffer levels for each [MediaType] and [BufferType].
 */
interface BufferApi {
    /**
     * Gets the current buffer level for a [MediaType] and [BufferType].
     */
    fun getLevel(type: BufferType, media: MediaType): BufferLevel

    /**
     * Sets the target level for a [BufferType].
     */
    fun setTargetLevel(type: BufferType, value: Double)
}
