package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastStartedEvent

/**
 * Listens for [CastStartedEvent].
 */
fun interface OnCastStartedListener : EventListener<CastStartedEvent> {
    fun onCastStarted(event: CastStartedEvent)
}
