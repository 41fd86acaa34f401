package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.SubtitleChangedEvent

/**
 * Listens for [SubtitleChangedEvent].
 */
fun interface OnSubtitleChangedListener : EventListener<SubtitleChangedEvent> {
    fun onSubtitleChanged(event: SubtitleChangedEvent)
}
