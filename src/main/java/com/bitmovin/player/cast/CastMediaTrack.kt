/*
 * Converts Cast media tracks into player audio and subtitle tracks, passing contentId first and
 * the numeric track id as a string id.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.google.android.gms.cast.MediaTrack

fun MediaTrack.toAudioTrack(): AudioTrack = AudioTrack(
    contentId,
    name ?: language ?: id.toString(),
    id.toString(),
    language = language,
)

fun MediaTrack.toSubtitleTrack(): SubtitleTrack = SubtitleTrack(
    contentId,
    contentType,
    name ?: language ?: id.toString(),
    id.toString(),
    language = language,
)
