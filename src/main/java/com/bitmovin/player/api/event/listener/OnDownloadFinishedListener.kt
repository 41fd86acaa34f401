package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.DownloadFinishedEvent

/**
 * Listens for [DownloadFinishedEvent].
 */
fun interface OnDownloadFinishedListener : EventListener<DownloadFinishedEvent> {
    fun onDownloadFinished(event: DownloadFinishedEvent)
}
