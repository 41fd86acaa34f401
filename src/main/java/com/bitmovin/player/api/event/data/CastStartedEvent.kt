package com.bitmovin.player.api.event.data

/**
 * A cast session started.
 */
class CastStartedEvent internal constructor() : BitmovinPlayerEvent()
