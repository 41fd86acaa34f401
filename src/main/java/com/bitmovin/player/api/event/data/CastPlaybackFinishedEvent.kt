package com.bitmovin.player.api.event.data

/**
 * Playback on the cast receiver finished.
 */
class CastPlaybackFinishedEvent internal constructor() : BitmovinPlayerEvent()
