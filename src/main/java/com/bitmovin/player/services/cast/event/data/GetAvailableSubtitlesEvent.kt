package com.bitmovin.player.services.cast.event.data

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.config.track.SubtitleTrack

/**
 * The cast receiver reported the subtitle tracks it has.
 */
class GetAvailableSubtitlesEvent(
    /**
     * The receiver's subtitle tracks
     */
    val subtitleTracks: Array<SubtitleTrack>,
) : BitmovinPlayerEvent()
