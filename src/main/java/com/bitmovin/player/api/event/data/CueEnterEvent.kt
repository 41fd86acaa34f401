package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.Cue

/**
 * A subtitle cue became active.
 */
class CueEnterEvent internal constructor(
    /**
     * The cue to show
     */
    val cue: Cue,
) : BitmovinPlayerEvent()
