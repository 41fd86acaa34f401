/*
 * Extension helpers that read a possibly null Cast MediaStatus and turn it into player values:
 * audio and subtitle track lists, playback time, idle, buffering and volume state, and live
 * offsets. Every helper accepts a null receiver and returns a neutral default instead of failing.
 * Track lists are filtered from the media info's tracks, then converted by the CastMediaTrack
 * helpers, and the active-track lookup matches those converted ids back against the status's
 * active ids.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.Track
import com.bitmovin.player.core.ads.SubtitleService
import com.bitmovin.player.util.TimeUtils
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack

fun MediaStatus?.getAudioMediaTracks(): List<MediaTrack> {
    // A null status, missing media info or missing track list all give an empty list rather than
    // null.
    return this?.mediaInfo?.mediaTracks?.filter { it.type == MediaTrack.TYPE_AUDIO } ?: listOf()
}

fun MediaStatus?.getAudioTracks(): List<AudioTrack> {
    return getAudioMediaTracks().map { it.toAudioTrack() }
}

fun MediaStatus?.getSubtitleMediaTracks(): List<MediaTrack> {
    return this?.mediaInfo?.mediaTracks?.filter {
        it.type == MediaTrack.TYPE_TEXT
    }?.filter {
        // Only caption, subtitle and unknown-subtype text tracks are kept; every other text
        // subtype is dropped.
        listOf(
            MediaTrack.SUBTYPE_CAPTIONS,
            MediaTrack.SUBTYPE_SUBTITLES,
            MediaTrack.SUBTYPE_UNKNOWN
        ).contains(it.subtype)
    } ?: listOf()
}

fun MediaStatus?.getSubtitleTracks(): List<SubtitleTrack> {
    return getSubtitleMediaTracks().map { it.toSubtitleTrack() }
}

val MediaStatus?.currentTime: Double
    get() = this?.streamPosition?.let {
        TimeUtils.toSeconds(it)
    } ?: 0.0

val MediaStatus?.isIdle: Boolean
    get() {
        // A missing status counts as idle, while an idle player state counts only when the idle
        // reason is finished, so idling for any other reason reports false.
        if (this == null) {
            return true
        } else if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
            return idleReason == MediaStatus.IDLE_REASON_FINISHED
        }

        return false
    }

val MediaStatus?.volumePercent: Int
    get() = this?.let { (it.streamVolume * 100).toInt() } ?: 0

val MediaStatus?.liveSeekableDuration: Double
    get() = this?.liveSeekableRange?.let {
        // Start minus end is capped at zero, so a range from 0 to 30000 gives -30000 before
        // conversion.
        TimeUtils.toSeconds((it.startTime - it.endTime).coerceAtMost(0L))
    } ?: 0.0

val MediaStatus?.liveOffset: Double
    get() = this?.liveSeekableRange?.let {
        // Position 25000 with a range ending at 30000 gives -5000 before conversion, and a
        // position past the end is capped at zero.
        TimeUtils.toSeconds((streamPosition - it.endTime).coerceAtMost(0L))
    } ?: 0.0

val MediaStatus?.isPlayingOrBuffering: Boolean
    get() = this?.playerState == MediaStatus.PLAYER_STATE_PLAYING ||
            this?.playerState == MediaStatus.PLAYER_STATE_BUFFERING

val MediaStatus?.isBuffering: Boolean
    get() = this?.playerState == MediaStatus.PLAYER_STATE_BUFFERING

// Track ids are matched against the receiver's active track ids as numbers
private fun <T : Track> MediaStatus?.findActiveTrack(tracks: List<T>): T? {
    // A non-numeric id makes toLong throw NumberFormatException, and a null status yields null.
    return tracks.firstOrNull { it.id != null && this?.activeTrackIds?.contains(it.id!!.toLong()) == true }
}

fun MediaStatus?.getActiveAudioTrack(availableAudioTracks: List<AudioTrack>): AudioTrack? {
    return findActiveTrack(availableAudioTracks)
}

fun MediaStatus?.getActiveSubtitleTrack(availableSubtitleTracks: List<SubtitleTrack>): SubtitleTrack {
    // With no active match, the shared no-subtitle track is returned instead of null.
    return findActiveTrack(availableSubtitleTracks) ?: SubtitleService.NO_SUBTITLE
}
