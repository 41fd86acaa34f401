/*
 * Defines how player events are dispatched and how listeners are registered, either as
 * EventListener objects or as an event class plus an action. The nested delegates pull the event
 * type and action out of an EventListener and pass them to the class-and-action methods, so an
 * implementation can route its EventListener overloads through them.
 */
package com.bitmovin.player.core.events

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.api.event.listener.extractMetadata
import com.bitmovin.player.core.Component
import com.bitmovin.player.events.EventSubscriber
import kotlin.reflect.KClass

internal interface EventEmitter : EventSubscriber, Component {

    fun <E : BitmovinPlayerEvent> dispatchEvent(event: E)

    fun <E : BitmovinPlayerEvent> addEventListener(eventListener: EventListener<E>)

    fun <E : BitmovinPlayerEvent> removeEventListener(eventListener: EventListener<E>)

    fun <E : BitmovinPlayerEvent> addOnceEventListener(eventListener: EventListener<E>)

    /**
     * Registers an action that the implementation in this package runs for the next matching event
     * only and then drops.
     */
    fun <E : BitmovinPlayerEvent> addOnceListener(eventClass: KClass<E>, action: E.() -> Unit)

    object EventEmitterDelegates {

        // The action is cast to take any BitmovinPlayerEvent so it fits the class-based overload;
        // the metadata's event type decides which events reach it.
        fun <E : BitmovinPlayerEvent> registerListener(emitter: EventEmitter, eventListener: EventListener<E>) = eventListener
            .extractMetadata()
            .let { metadata ->
                emitter.addEventListener(
                    eventClass = metadata.eventType,
                    action = metadata.action as (BitmovinPlayerEvent) -> Unit
                )
            }

        // Removal goes by the extracted action, so it only matches a registration whose stored
        // action equals the one extracted here.
        fun <E : BitmovinPlayerEvent> unregisterListener(emitter: EventEmitter, eventListener: EventListener<E>) = eventListener
            .extractMetadata()
            .let { metadata ->
                emitter.removeEventListener(
                    eventClass = metadata.eventType,
                    action = metadata.action as (BitmovinPlayerEvent) -> Unit
                )
            }

        fun <E : BitmovinPlayerEvent> registerOnceListener(emitter: EventEmitter, eventListener: EventListener<E>) = eventListener
            .extractMetadata()
            .let { metadata ->
                emitter.addOnceListener(
                    eventClass = metadata.eventType,
                    action = metadata.action as (BitmovinPlayerEvent) -> Unit
                )
            }
    }
}
