package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.CueExitEvent

/**
 * Listens for [CueExitEvent].
 */
fun interface OnCueExitListener : EventListener<CueExitEvent> {
    fun onCueExit(event: CueExitEvent)
}
