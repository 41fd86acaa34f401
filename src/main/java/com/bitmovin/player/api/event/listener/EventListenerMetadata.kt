/*
 * Pairs an event class with the handler to run for events of that type.
 */
package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import kotlin.reflect.KClass

data class EventListenerMetadata<E : BitmovinPlayerEvent>(
    val eventType: KClass<E>,
    val action: (E) -> Unit,
)
