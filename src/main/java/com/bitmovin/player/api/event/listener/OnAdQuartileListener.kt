package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdQuartileEvent

/**
 * Listens for [AdQuartileEvent].
 */
fun interface OnAdQuartileListener : EventListener<AdQuartileEvent> {
    fun onAdQuartile(event: AdQuartileEvent)
}
