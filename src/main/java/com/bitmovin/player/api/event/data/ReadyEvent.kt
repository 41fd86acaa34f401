package com.bitmovin.player.api.event.data

/**
 * The player is ready to play.
 */
class ReadyEvent internal constructor() : BitmovinPlayerEvent()
