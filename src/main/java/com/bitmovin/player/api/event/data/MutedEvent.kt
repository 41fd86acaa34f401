package com.bitmovin.player.api.event.data

/**
 * The player was muted.
 */
class MutedEvent internal constructor() : BitmovinPlayerEvent()
