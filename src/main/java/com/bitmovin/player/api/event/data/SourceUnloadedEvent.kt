package com.bitmovin.player.api.event.data

/**
 * The source was unloaded.
 */
class SourceUnloadedEvent internal constructor() : BitmovinPlayerEvent()
