package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AudioAddedEvent

/**
 * Listens for [AudioAddedEvent].
 */
fun interface OnAudioAddedListener : EventListener<AudioAddedEvent> {
    fun onAudioAdded(event: AudioAddedEvent)
}
