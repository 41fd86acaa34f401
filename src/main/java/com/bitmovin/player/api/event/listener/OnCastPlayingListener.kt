package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastPlayingEvent

/**
 * Listens for [CastPlayingEvent].
 */
fun interface OnCastPlayingListener : EventListener<CastPlayingEvent> {
    fun onCastPlaying(event: CastPlayingEvent)
}
