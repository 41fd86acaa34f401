package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.MutedEvent

/**
 * Listens for [MutedEvent].
 */
fun interface OnMutedListener : EventListener<MutedEvent> {
    fun onMuted(event: MutedEvent)
}
