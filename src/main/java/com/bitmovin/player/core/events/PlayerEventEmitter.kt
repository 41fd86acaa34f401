/*
 * Keeps, for each event class, a holder of internal and external subscriptions and runs them when
 * an event of that class is dispatched. Class-based registrations go to the internal list and
 * one-shot ones to the external list. Every map access holds this instance's lock, and put and
 * remove swap in a new holder instead of changing its lists.
 */
package com.bitmovin.player.core.events

import android.os.Handler
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.core.PlayerComponent
import kotlin.reflect.KClass

internal class PlayerEventEmitter(
    private val mainHandler: Handler
) : PlayerComponent(), EventEmitter {
    private val subscriptions: MutableMap<KClass<out BitmovinPlayerEvent>, SubscriptionHolder<*>> = hashMapOf()

    override fun <E : BitmovinPlayerEvent> dispatchEvent(event: E) {
        synchronized(this) {
            subscriptions.eventSubscribersFor(event)?.forEach { subscription ->
                event.apply {
                    // The timestamp is rewritten before each subscriber runs, so each one sees the
                    // time of its own call.
                    timestamp = System.currentTimeMillis()
                }

                // A throwing listener does not stop the loop; its exception is thrown later on the
                // main thread, and a one-shot subscription that threw stays registered.
                kotlin.runCatching {
                    subscription.action(event)

                    if (subscription.removeAfterExecution) {
                        // Removal matches by action, so every subscription of this class with an
                        // equal action is dropped, internal or external; the lock is reentrant, so
                        // the nested synchronized call does not block.
                        removeSubscription(eventClassOf(event), subscription)
                    }

                }.onFailure {
                    // rethrow listener errors on the main thread
                    mainHandler.post { throw it }
                }
            }
        }
    }

    override fun <E : BitmovinPlayerEvent> addEventListener(eventListener: EventListener<E>) =
        EventEmitter.EventEmitterDelegates.registerListener(this, eventListener)

    override fun <E : BitmovinPlayerEvent> removeEventListener(eventListener: EventListener<E>) =
        EventEmitter.EventEmitterDelegates.unregisterListener(this, eventListener)

    override fun <E : BitmovinPlayerEvent> addOnceEventListener(eventListener: EventListener<E>) =
        EventEmitter.EventEmitterDelegates.registerOnceListener(this, eventListener)

    override fun <E : BitmovinPlayerEvent> addOnceListener(eventClass: KClass<E>, action: E.() -> Unit) =
        putSubscription(eventClass, Subscription(action, removeAfterExecution = true), isExternal = true)

    override fun <E : BitmovinPlayerEvent> addEventListener(eventClass: KClass<E>, action: E.() -> Unit) =
        putSubscription(eventClass, Subscription(action), isExternal = false)

    /**
     * Only the action is compared on removal, so the flag here has no effect.
     */
    override fun <E : BitmovinPlayerEvent> removeEventListener(eventClass: KClass<E>, action: E.() -> Unit) =
        removeSubscription(eventClass, Subscription(action, removeAfterExecution = false))

    @Synchronized
    private fun <E : BitmovinPlayerEvent> putSubscription(
        eventClass: KClass<E>,
        subscription: Subscription<E>,
        isExternal: Boolean
    ) {
        // Example: a holder with internal [a] and no external entries, given external b, becomes
        // internal [a] and external [b]; with no holder yet, both lists start empty. Adding the
        // same action twice keeps two entries.
        val holder = subscriptions.holderOf(eventClass)
        subscriptions[eventClass] = if (isExternal) {
            SubscriptionHolder(
                internal = holder?.internal ?: emptyList(),
                external = (holder?.external ?: emptyList()) + subscription
            )
        } else {
            SubscriptionHolder(
                internal = (holder?.internal ?: emptyList()) + subscription,
                external = holder?.external ?: emptyList()
            )
        }
    }

    private fun <E : BitmovinPlayerEvent> removeSubscription(eventClass: KClass<E>, subscription: Subscription<E>) {
        synchronized(this) {
            subscriptions.holderOf(eventClass)?.let { holder ->
                subscriptions[eventClass] = SubscriptionHolder(
                    internal = holder.internal.filter { it.action != subscription.action },
                    external = holder.external.filter { it.action != subscription.action }
                )
            }
        }
    }
}
