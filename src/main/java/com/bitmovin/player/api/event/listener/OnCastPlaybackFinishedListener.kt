package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CastPlaybackFinishedEvent

/**
 * Listens for [CastPlaybackFinishedEvent].
 */
fun interface OnCastPlaybackFinishedListener : EventListener<CastPlaybackFinishedEvent> {
    fun onCastPlaybackFinished(event: CastPlaybackFinishedEvent)
}
