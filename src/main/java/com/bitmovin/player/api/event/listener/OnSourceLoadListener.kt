package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.SourceLoadEvent

/**
 * Listens for [SourceLoadEvent].
 */
fun interface OnSourceLoadListener : EventListener<SourceLoadEvent> {
    fun onSourceLoad(event: SourceLoadEvent)
}
