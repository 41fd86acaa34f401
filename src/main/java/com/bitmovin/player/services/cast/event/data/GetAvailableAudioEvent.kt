package com.bitmovin.player.services.cast.event.data

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.config.track.AudioTrack

/**
 * The cast receiver reported the audio tracks it has.
 */
class GetAvailableAudioEvent(
    /**
     * The receiver's audio tracks
     */
    val audioTracks: Array<AudioTrack>,
) : BitmovinPlayerEvent()
