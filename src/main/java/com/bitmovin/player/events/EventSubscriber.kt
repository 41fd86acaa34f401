/*
 * Subscription contract for player events keyed by event class. The Class and
 * InternalEventListener overloads convert the class to a KClass and pass a reference to onEvent to
 * the lambda-based methods.
 */
package com.bitmovin.player.events

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import kotlin.reflect.KClass

internal interface EventSubscriber {
    fun <T : BitmovinPlayerEvent> addEventListener(eventClass: KClass<T>, action: (event: T) -> Unit)
    fun <T : BitmovinPlayerEvent> addEventListener(eventClass: Class<T>, eventListener: InternalEventListener<T>) {
        addEventListener(eventClass.kotlin, eventListener::onEvent)
    }
    fun <T : BitmovinPlayerEvent> removeEventListener(eventClass: KClass<T>, action: (event: T) -> Unit)
    fun <T : BitmovinPlayerEvent> removeEventListener(eventClass: Class<T>, eventListener: InternalEventListener<T>) {
        removeEventListener(eventClass.kotlin, eventListener::onEvent)
    }
}
