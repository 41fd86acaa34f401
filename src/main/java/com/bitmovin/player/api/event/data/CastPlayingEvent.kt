package com.bitmovin.player.api.event.data

/**
 * Playback on the cast receiver started playing.
 */
class CastPlayingEvent internal constructor() : BitmovinPlayerEvent()
