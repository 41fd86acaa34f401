package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdScheduledEvent

/**
 * Listens for [AdScheduledEvent].
 */
fun interface OnAdScheduledListener : EventListener<AdScheduledEvent> {
    fun onAdScheduled(event: AdScheduledEvent)
}
