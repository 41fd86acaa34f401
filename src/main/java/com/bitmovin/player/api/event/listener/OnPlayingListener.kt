package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.PlayingEvent

/**
 * Listens for [PlayingEvent].
 */
fun interface OnPlayingListener : EventListener<PlayingEvent> {
    fun onPlaying(event: PlayingEvent)
}
