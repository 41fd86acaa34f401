package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.ErrorEvent

/**
 * Listens for [ErrorEvent].
 */
fun interface OnErrorListener : EventListener<ErrorEvent> {
    fun onError(event: ErrorEvent)
}
