package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.StallEndedEvent

/**
 * Listens for [StallEndedEvent].
 */
fun interface OnStallEndedListener : EventListener<StallEndedEvent> {
    fun onStallEnded(event: StallEndedEvent)
}
