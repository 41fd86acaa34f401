/*
 * Mirrors buffer state from a Cast receiver instead of measuring it locally. Once started, it
 * caches the latest player state pushed over the Cast channel, and buffer-length queries read that
 * snapshot. They return 0.0 until the first event arrives or when a length is absent. Backward
 * levels are always reported as unset, forward levels carry -1.0 as their target, and target
 * changes are ignored.
 */
package com.bitmovin.player.buffer

import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent

internal class CastBufferController(
    private val castMessagingService: CastChannel,
) : PlayerComponent(), BufferController {

    private var playerState: PlayerState? = null

    override fun start() {
        // The listener is attached before super.start(); anything it receives before the component
        // is running is dropped by the isRunning check in onPlayerState.
        castMessagingService.addEventListener(PlayerStateEvent::class, ::onPlayerState)
        super.start()
    }

    override fun getAudioBufferLength(): Double {
        return playerState?.audioBufferLength ?: 0.0
    }

    override fun getLevel(
        type: BufferType,
        media: MediaType,
    ): BufferLevel {
        return when (type) {
            BufferType.FORWARD_DURATION -> createBufferLevel(media)
            BufferType.BACKWARD_DURATION -> BufferLevel.createUnsetBufferLevel(media, type)
        }
    }

    override fun getVideoBufferLength(): Double {
        return playerState?.videoBufferLength ?: 0.0
    }

    override fun preload() {
        // Preloading is handed to the receiver as a plain "preload" command; no local state
        // changes.
        castMessagingService.sendCommand("preload")
    }

    override fun stop() {
        super.stop()
        castMessagingService.removeEventListener(PlayerStateEvent::class, ::onPlayerState)
    }

    override fun setTargetLevel(
        type: BufferType,
        seconds: Double,
    ) {
        // not supported on Cast
    }

    private fun createBufferLevel(type: MediaType): BufferLevel {
        val level = when (type) {
            MediaType.VIDEO -> getVideoBufferLength()
            MediaType.AUDIO -> getAudioBufferLength()
        }

        return BufferLevel(
            level,
            -1.0, // target is not provided for Cast
            type,
            BufferType.FORWARD_DURATION,
        )
    }

    private fun onPlayerState(event: PlayerStateEvent) {
        // Events arriving while the component is not running are ignored, so the cached snapshot
        // stays as it was.
        if (!isRunning) return
        this.playerState = event.playerState
    }
}
