package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastUnavailableEvent

/**
 * Listens for [CastUnavailableEvent].
 */
fun interface OnCastUnavailableListener : EventListener<CastUnavailableEvent> {
    fun onCastUnavailable(event: CastUnavailableEvent)
}
