package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.SourceUnloadedEvent

/**
 * Listens for [SourceUnloadedEvent].
 */
fun interface OnSourceUnloadedListener : EventListener<SourceUnloadedEvent> {
    fun onSourceUnloaded(event: SourceUnloadedEvent)
}
