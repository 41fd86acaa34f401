package com.bitmovin.player.api.event.data

/**
 * The cast session stopped.
 */
class CastStoppedEvent internal constructor() : BitmovinPlayerEvent()
