package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.ReadyEvent

/**
 * Listens for [ReadyEvent].
 */
fun interface OnReadyListener : EventListener<ReadyEvent> {
    fun onReady(event: ReadyEvent)
}
