package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent

/**
 * The common type of all player event listeners; [E] is the event the listener handles.
 */
interface EventListener<E : BitmovinPlayerEvent>
