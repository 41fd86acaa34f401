package com.bitmovin.player.api.event.data

/**
 * Playback started playing.
 */
class PlayingEvent internal constructor() : BitmovinPlayerEvent()
