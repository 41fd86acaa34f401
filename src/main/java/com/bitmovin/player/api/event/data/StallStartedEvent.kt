package com.bitmovin.player.api.event.data

/**
 * Playback stalled because the buffer ran empty.
 */
class StallStartedEvent internal constructor() : BitmovinPlayerEvent()
