package com.bitmovin.player.api.event.data

/**
 * The playback time on the cast receiver changed.
 */
class CastTimeUpdatedEvent internal constructor() : BitmovinPlayerEvent()
