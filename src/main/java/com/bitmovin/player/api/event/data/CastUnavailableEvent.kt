package com.bitmovin.player.api.event.data

/**
 * No cast device is available any more.
 */
class CastUnavailableEvent internal constructor() : BitmovinPlayerEvent()
