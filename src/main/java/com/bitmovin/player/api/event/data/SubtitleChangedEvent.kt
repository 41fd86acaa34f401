package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.SubtitleTrack

/**
 * The selected subtitle track changed.
 */
class SubtitleChangedEvent internal constructor(
    /**
     * The subtitle track selected before
     */
    val oldSubtitleTrack: SubtitleTrack?,
    /**
     * The newly selected subtitle track
     */
    val newSubtitleTrack: SubtitleTrack?,
) : BitmovinPlayerEvent()
