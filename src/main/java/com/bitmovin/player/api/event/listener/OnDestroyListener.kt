package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.DestroyEvent

/**
 * Listens for [DestroyEvent].
 */
fun interface OnDestroyListener : EventListener<DestroyEvent> {
    fun onDestroy(event: DestroyEvent)
}
