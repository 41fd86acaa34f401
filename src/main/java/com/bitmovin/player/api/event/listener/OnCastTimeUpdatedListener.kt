package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastTimeUpdatedEvent

/**
 * Listens for [CastTimeUpdatedEvent].
 */
fun interface OnCastTimeUpdatedListener : EventListener<CastTimeUpdatedEvent> {
    fun onCastTimeUpdated(event: CastTimeUpdatedEvent)
}
