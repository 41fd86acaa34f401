package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.PausedEvent

/**
 * Listens for [PausedEvent].
 */
fun interface OnPausedListener : EventListener<PausedEvent> {
    fun onPaused(event: PausedEvent)
}
