package com.bitmovin.player.api.event.data

/**
 * The base class of all player events.
 */
abstract class BitmovinPlayerEvent {
    /**
     * The time the event was dispatched to a listener, in milliseconds since the epoch.
     */
    var timestamp: Long = 0
}
