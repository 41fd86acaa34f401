package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent

/**
 * Listens for [AdBreakFinishedEvent].
 */
fun interface OnAdBreakFinishedListener : EventListener<AdBreakFinishedEvent> {
    fun onAdBreakFinished(event: AdBreakFinishedEvent)
}
