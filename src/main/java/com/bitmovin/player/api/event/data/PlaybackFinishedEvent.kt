package com.bitmovin.player.api.event.data

/**
 * Playback reached the end of the source.
 */
class PlaybackFinishedEvent internal constructor() : BitmovinPlayerEvent()
