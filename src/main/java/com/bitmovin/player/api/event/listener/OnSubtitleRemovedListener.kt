package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.SubtitleRemovedEvent

/**
 * Listens for [SubtitleRemovedEvent].
 */
fun interface OnSubtitleRemovedListener : EventListener<SubtitleRemovedEvent> {
    fun onSubtitleRemoved(event: SubtitleRemovedEvent)
}
