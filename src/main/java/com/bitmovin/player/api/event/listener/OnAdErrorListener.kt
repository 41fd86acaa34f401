package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdErrorEvent

/**
 * Listens for [AdErrorEvent].
 */
fun interface OnAdErrorListener : EventListener<AdErrorEvent> {
    fun onAdError(event: AdErrorEvent)
}
