package com.bitmovin.player.api.event.data

/**
 * The player was unmuted.
 */
class UnmutedEvent internal constructor() : BitmovinPlayerEvent()
