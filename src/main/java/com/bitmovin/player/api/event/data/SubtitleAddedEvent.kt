package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.SubtitleTrack

/**
 * A subtitle track was added.
 */
class SubtitleAddedEvent internal constructor(
    /**
     * The added subtitle track
     */
    val subtitleTrack: SubtitleTrack,
) : BitmovinPlayerEvent()
