package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdStartedEvent

/**
 * Listens for [AdStartedEvent].
 */
fun interface OnAdStartedListener : EventListener<AdStartedEvent> {
    fun onAdStarted(event: AdStartedEvent)
}
