package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.PlaybackFinishedEvent

/**
 * Listens for [PlaybackFinishedEvent].
 */
fun interface OnPlaybackFinishedListener : EventListener<PlaybackFinishedEvent> {
    fun onPlaybackFinished(event: PlaybackFinishedEvent)
}
