package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AudioChangedEvent

/**
 * Listens for [AudioChangedEvent].
 */
fun interface OnAudioChangedListener : EventListener<AudioChangedEvent> {
    fun onAudioChanged(event: AudioChangedEvent)
}
