package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.AudioTrack

/**
 * The selected audio track changed.
 */
class AudioChangedEvent internal constructor(
    /**
     * The newly selected audio track
     */
    val newAudioTrack: AudioTrack,
) : BitmovinPlayerEvent()
