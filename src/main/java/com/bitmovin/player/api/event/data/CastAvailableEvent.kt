package com.bitmovin.player.api.event.data

/**
 * Cast devices became available or unavailable.
 */
class CastAvailableEvent internal constructor() : BitmovinPlayerEvent()
