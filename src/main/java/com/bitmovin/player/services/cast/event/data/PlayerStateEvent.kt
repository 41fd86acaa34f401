package com.bitmovin.player.services.cast.event.data

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.cast.PlayerState

/**
 * The cast receiver reported its player state.
 */
class PlayerStateEvent(
    /**
     * The receiver's current player state
     */
    val playerState: PlayerState,
) : BitmovinPlayerEvent()
