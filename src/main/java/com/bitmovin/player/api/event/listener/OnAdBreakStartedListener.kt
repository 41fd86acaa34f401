package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdBreakStartedEvent

/**
 * Listens for [AdBreakStartedEvent].
 */
fun interface OnAdBreakStartedListener : EventListener<AdBreakStartedEvent> {
    fun onAdBreakStarted(event: AdBreakStartedEvent)
}
