package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.MetadataEvent

/**
 * Listens for [MetadataEvent].
 */
fun interface OnMetadataListener : EventListener<MetadataEvent> {
    fun onMetadata(event: MetadataEvent)
}
