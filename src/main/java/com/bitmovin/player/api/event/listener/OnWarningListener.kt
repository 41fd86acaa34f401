package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.WarningEvent

/**
 * Listens for [WarningEvent].
 */
fun interface OnWarningListener : EventListener<WarningEvent> {
    fun onWarning(event: WarningEvent)
}
