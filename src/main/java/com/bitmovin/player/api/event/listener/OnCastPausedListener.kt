package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastPausedEvent

/**
 * Listens for [CastPausedEvent].
 */
fun interface OnCastPausedListener : EventListener<CastPausedEvent> {
    fun onCastPaused(event: CastPausedEvent)
}
