package com.bitmovin.player.events

/**
 * Listener for one internal event type.
 */
fun interface InternalEventListener<T> {
    fun onEvent(event: T)
}
