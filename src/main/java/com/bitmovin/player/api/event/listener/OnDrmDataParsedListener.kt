package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.DrmDataParsedEvent

/**
 * Listens for [DrmDataParsedEvent].
 */
fun interface OnDrmDataParsedListener : EventListener<DrmDataParsedEvent> {
    fun onDrmDataParsed(event: DrmDataParsedEvent)
}
