package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.Cue

/**
 * A subtitle cue became inactive.
 */
class CueExitEvent internal constructor(
    /**
     * The cue to hide
     */
    val cue: Cue,
) : BitmovinPlayerEvent()
