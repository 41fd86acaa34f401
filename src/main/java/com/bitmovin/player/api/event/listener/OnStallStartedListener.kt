package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.StallStartedEvent

/**
 * Listens for [StallStartedEvent].
 */
fun interface OnStallStartedListener : EventListener<StallStartedEvent> {
    fun onStallStarted(event: StallStartedEvent)
}
