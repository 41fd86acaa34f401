package com.bitmovin.player.api.event.data

/**
 * The player is being destroyed.
 */
class DestroyEvent internal constructor() : BitmovinPlayerEvent()
