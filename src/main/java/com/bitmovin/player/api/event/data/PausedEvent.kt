package com.bitmovin.player.api.event.data

/**
 * Playback was paused.
 */
class PausedEvent internal constructor() : BitmovinPlayerEvent()
