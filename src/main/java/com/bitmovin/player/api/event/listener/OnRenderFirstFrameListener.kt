package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.RenderFirstFrameEvent

/**
 * Listens for [RenderFirstFrameEvent].
 */
fun interface OnRenderFirstFrameListener : EventListener<RenderFirstFrameEvent> {
    fun onRenderFirstFrame(event: RenderFirstFrameEvent)
}
