package com.bitmovin.player.api.event.data

/**
 * Playback resumed after a stall.
 */
class StallEndedEvent internal constructor() : BitmovinPlayerEvent()
