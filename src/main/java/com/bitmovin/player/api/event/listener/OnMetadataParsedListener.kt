package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.MetadataParsedEvent

/**
 * Listens for [MetadataParsedEvent].
 */
fun interface OnMetadataParsedListener : EventListener<MetadataParsedEvent> {
    fun onMetadataParsed(event: MetadataParsedEvent)
}
