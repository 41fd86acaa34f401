package com.bitmovin.player.core.events

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent

/**
 * The wrapper class of a [BitmovinPlayerEvent] listener.
 *
 * @param E Bitmovin Player event
 * @property action The function block to be invoked when the event occurs.
 * @property removeAfterExecution Defines whether the listener should be automatically unregistered after its
 *                                execution.
 */
internal data class Subscription<E : BitmovinPlayerEvent>(
    val action: E.() -> Unit,
    val removeAfterExecution: Boolean = false
)
