package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.PlayEvent

/**
 * Listens for [PlayEvent].
 */
fun interface OnPlayListener : EventListener<PlayEvent> {
    fun onPlay(event: PlayEvent)
}
