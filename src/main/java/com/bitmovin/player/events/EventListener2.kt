package com.bitmovin.player.events

/**
 * Listener for one internal event type.
 */
fun interface EventListener2<T> {
    fun onEvent(event: T)
}
