package com.bitmovin.player.buffer

import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's buffer service: buffer lengths and levels, targets and preloading.
 */
interface BufferController : BufferApi, PlayerComponent2 {
    fun getAudioBufferLength(): Double

    fun getVideoBufferLength(): Double

    fun preload()
}
