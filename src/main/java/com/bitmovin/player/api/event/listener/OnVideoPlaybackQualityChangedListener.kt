package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent

/**
 * Listens for [VideoPlaybackQualityChangedEvent].
 */
fun interface OnVideoPlaybackQualityChangedListener : EventListener<VideoPlaybackQualityChangedEvent> {
    fun onVideoPlaybackQualityChanged(event: VideoPlaybackQualityChangedEvent)
}
