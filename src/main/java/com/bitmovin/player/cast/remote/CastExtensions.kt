package com.bitmovin.player.cast.remote

import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.cast.currentTime
import com.bitmovin.player.cast.isBuffering
import com.bitmovin.player.cast.isIdle
import com.bitmovin.player.cast.MediaInfoUtils.getStreamDurationSeconds
import com.bitmovin.player.cast.MediaInfoUtils.isLiveStream
import com.bitmovin.player.cast.isPlayingOrBuffering
import com.bitmovin.player.cast.liveOffset
import com.bitmovin.player.cast.liveSeekableDuration
import com.bitmovin.player.cast.volumePercent
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Create an updated [PlayerState] from a MediaStatus
 * @param status current cast status
 * @param timeOverride if set, this time is returned instead of the one from the cast status
 */
internal fun PlayerState.createUpdate(
    status: MediaStatus?,
    subtitle: SubtitleTrack?,
    audio: AudioTrack?,
    timeOverride: Double?
): PlayerState {
    // A null status yields isReady false, and the other fields come from the null-tolerant
    // extensions.
    val mediaInfo = status?.mediaInfo

    return copy(
        isReady = status != null,
        isPlaying = status.isPlayingOrBuffering,
        hasEnded = status.isIdle,
        isStalled = status.isBuffering,
        isLive = isLiveStream(mediaInfo),
        volume = status.volumePercent,
        currentTime = timeOverride ?: status.currentTime,
        duration = when {
            // A live stream reports infinite duration. The live detector fields stay 0.0 for
            // non-live content.
            isLiveStream(mediaInfo) -> Double.POSITIVE_INFINITY
            else -> getStreamDurationSeconds(mediaInfo)
        },
        maxTimeShift = if (isLiveStream(mediaInfo)) status.liveSeekableDuration else 0.0,
        timeShift = if (isLiveStream(mediaInfo)) status.liveOffset else 0.0,
        subtitle = subtitle ?: this.subtitle,
        audio = audio ?: this.audio,
    )
}

/**
 * Null when there is no current cast session.
 */
internal val CastContext.remoteMediaClient: RemoteMediaClient?
    get() = sessionManager.currentCastSession?.remoteMediaClient
