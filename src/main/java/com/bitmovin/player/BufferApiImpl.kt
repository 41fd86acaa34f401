package com.bitmovin.player

import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType

/**
 * The player's [BufferApi]; the player picks the local or the cast buffer.
 */
internal class BufferApiImpl(private val player: BitmovinPlayer) : BufferApi {
    override fun getLevel(type: BufferType, media: MediaType): BufferLevel = player.bufferApiGetLevel(type, media)

    override fun setTargetLevel(type: BufferType, value: Double) = player.bufferApiSetTargetLevel(type, value)
}
