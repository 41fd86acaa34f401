package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.SourceLoadedEvent

/**
 * Listens for [SourceLoadedEvent].
 */
fun interface OnSourceLoadedListener : EventListener<SourceLoadedEvent> {
    fun onSourceLoaded(event: SourceLoadedEvent)
}
