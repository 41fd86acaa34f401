package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.UnmutedEvent

/**
 * Listens for [UnmutedEvent].
 */
fun interface OnUnmutedListener : EventListener<UnmutedEvent> {
    fun onUnmuted(event: UnmutedEvent)
}
