/*
 * Two buffer kinds, forward and backward duration.
 */
package com.bitmovin.player.model.buffer

enum class BufferType {
    FORWARD_DURATION,
    BACKWARD_DURATION,
}
