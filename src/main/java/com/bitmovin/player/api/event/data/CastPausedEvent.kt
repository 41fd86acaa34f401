package com.bitmovin.player.api.event.data

/**
 * Playback on the cast receiver was paused.
 */
class CastPausedEvent internal constructor() : BitmovinPlayerEvent()
