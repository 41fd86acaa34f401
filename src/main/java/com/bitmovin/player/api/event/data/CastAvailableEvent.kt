package com.bitmovin.player.api.event.data

/**
 * Cast devices became available.
 */
class CastAvailableEvent internal constructor() : BitmovinPlayerEvent()
