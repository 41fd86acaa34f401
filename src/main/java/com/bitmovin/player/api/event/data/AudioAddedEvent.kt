package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.track.AudioTrack

/**
 * An audio track was added.
 */
class AudioAddedEvent internal constructor(
    /**
     * The added audio track
     */
    val audioTrack: AudioTrack,
) : BitmovinPlayerEvent()
