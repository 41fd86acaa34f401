package com.bitmovin.player.api.event.data

/**
 * The first frame of the video was rendered.
 */
class RenderFirstFrameEvent internal constructor() : BitmovinPlayerEvent()
