/*
 * Holds a mutable buffer level and target level for one media and buffer type, with -1.0 meaning
 * not set.
 */
package com.bitmovin.player.model.buffer

import com.bitmovin.player.model.MediaType

class BufferLevel(
    var level: Double = -1.0,
    var targetLevel: Double = -1.0,
    var media: MediaType,
    var type: BufferType
) {
    companion object {
        @JvmStatic
        fun createUnsetBufferLevel(media: MediaType, type: BufferType): BufferLevel {
            // Both levels take their -1.0 defaults here, which is what marks the result as unset.
            return BufferLevel(media = media, type = type)
        }
    }
}
