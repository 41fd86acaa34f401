package com.bitmovin.player.api.event

import com.bitmovin.player.api.event.listener.EventListener

/**
 * Registration of the public player event listeners.
 */
interface EventHandler {
    fun addEventListener(listener: EventListener<*>?)

    fun removeEventListener(listener: EventListener<*>?)
}
