package com.bitmovin.player.cast.remote

import com.bitmovin.player.cast.getAudioTracks
import com.bitmovin.player.cast.getSubtitleTracks
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.ads.SubtitleService
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Returns a list containing all [SubtitleTrack] of the current media status,
 * followed by the subtitle-off track.
 */
internal fun RemoteMediaClient.availableSubtitleTracks(): List<SubtitleTrack> {
    // The off entry is always appended last. The result therefore always has at least one element,
    // even when the media status has no subtitle tracks.
    return mediaStatus
        .getSubtitleTracks()
        .let {
            val mutableListOfSubtitles = it.toMutableList()
            mutableListOfSubtitles.add(
                SubtitleService.NO_SUBTITLE
            )
            // Returned as a read-only list so callers cannot add further entries.
            mutableListOfSubtitles.toList()
        }
}

/**
 * Returns a list containing all [AudioTrack] of the current media status.
 */
internal fun RemoteMediaClient.availableAudioTracks(): List<AudioTrack> {
    return mediaStatus.getAudioTracks()
}
