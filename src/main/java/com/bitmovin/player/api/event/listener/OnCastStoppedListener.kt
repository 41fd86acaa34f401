package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastStoppedEvent

/**
 * Listens for [CastStoppedEvent].
 */
fun interface OnCastStoppedListener : EventListener<CastStoppedEvent> {
    fun onCastStopped(event: CastStoppedEvent)
}
