package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdSkippedEvent

/**
 * Listens for [AdSkippedEvent].
 */
fun interface OnAdSkippedListener : EventListener<AdSkippedEvent> {
    fun onAdSkipped(event: AdSkippedEvent)
}
