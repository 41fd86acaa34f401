package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdFinishedEvent

/**
 * Listens for [AdFinishedEvent].
 */
fun interface OnAdFinishedListener : EventListener<AdFinishedEvent> {
    fun onAdFinished(event: AdFinishedEvent)
}
