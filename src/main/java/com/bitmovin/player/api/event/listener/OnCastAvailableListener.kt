package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastAvailableEvent

/**
 * Listens for [CastAvailableEvent].
 */
fun interface OnCastAvailableListener : EventListener<CastAvailableEvent> {
    fun onCastAvailable(event: CastAvailableEvent)
}
