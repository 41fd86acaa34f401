package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.SubtitleAddedEvent

/**
 * Listens for [SubtitleAddedEvent].
 */
fun interface OnSubtitleAddedListener : EventListener<SubtitleAddedEvent> {
    fun onSubtitleAdded(event: SubtitleAddedEvent)
}
