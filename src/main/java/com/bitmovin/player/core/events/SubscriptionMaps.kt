package com.bitmovin.player.core.events

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import kotlin.reflect.KClass

internal typealias SubscriptionMap = Map<KClass<out BitmovinPlayerEvent>, SubscriptionHolder<*>>

@Suppress("UNCHECKED_CAST")
internal fun <E : BitmovinPlayerEvent> eventClassOf(event: E): KClass<E> = event::class as KClass<E>

@Suppress("UNCHECKED_CAST")
internal fun <E : BitmovinPlayerEvent> SubscriptionMap.holderOf(eventClass: KClass<E>): SubscriptionHolder<E>? =
    this[eventClass] as SubscriptionHolder<E>?

/**
 * The subscriptions for the exact class of [event]: the internal ones first, then the external ones.
 */
internal fun <E : BitmovinPlayerEvent> SubscriptionMap.eventSubscribersFor(event: E): List<Subscription<E>>? =
    holderOf(eventClassOf(event))?.let { it.internal + it.external }
