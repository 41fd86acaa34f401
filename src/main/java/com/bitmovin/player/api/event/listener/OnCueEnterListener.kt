package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CueEnterEvent

/**
 * Listens for [CueEnterEvent].
 */
fun interface OnCueEnterListener : EventListener<CueEnterEvent> {
    fun onCueEnter(event: CueEnterEvent)
}
