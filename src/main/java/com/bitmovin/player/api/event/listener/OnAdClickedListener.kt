package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdClickedEvent

/**
 * Listens for [AdClickedEvent].
 */
fun interface OnAdClickedListener : EventListener<AdClickedEvent> {
    fun onAdClicked(event: AdClickedEvent)
}
