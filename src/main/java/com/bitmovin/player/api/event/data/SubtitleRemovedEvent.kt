package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.SubtitleTrack

/**
 * A subtitle track was removed.
 */
class SubtitleRemovedEvent internal constructor(
    /**
     * The removed subtitle track
     */
    val subtitleTrack: SubtitleTrack,
) : BitmovinPlayerEvent()
