package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.AdManifestLoadEvent

/**
 * Listens for [AdManifestLoadEvent].
 */
fun interface OnAdManifestLoadListener : EventListener<AdManifestLoadEvent> {
    fun onAdManifestLoad(event: AdManifestLoadEvent)
}
