package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.VideoSizeChangedEvent

/**
 * Listens for [VideoSizeChangedEvent].
 */
fun interface OnVideoSizeChangedListener : EventListener<VideoSizeChangedEvent> {
    fun onVideoSizeChanged(event: VideoSizeChangedEvent)
}
