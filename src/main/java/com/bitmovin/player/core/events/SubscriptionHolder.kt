package com.bitmovin.player.core.events

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent

/**
 * Encapsulates both internal and external [Subscription]s registered for an event type
 * identified by [E].
 *
 * @param E The [BitmovinPlayerEvent] subtype.
 * @property internal The internal subscriptions.
 * @property external The external subscriptions.
 */
internal data class SubscriptionHolder<E : BitmovinPlayerEvent>(
    val internal: List<Subscription<E>> = listOf(),
    val external: List<Subscription<E>> = listOf(),
)
