package com.bitmovin.player.cast

import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.google.gson.annotations.SerializedName

/**
 * Current [PlayerState].
 *
 * @param isReady is set to true when the player is ready.
 * @param isPlaying is set to true when the player is playing.
 * @param hasEnded is set to true when playback has ended.
 * @param isMuted is set to true in case the player has been muted.
 * @param isStalled is set to true when playback is stalled.
 * @param isLive is set to true when the stream is live.
 * @param volume is the player's volume.
 * @param currentTime is the current playback time.
 * @param duration is the duration of the stream.
 * @param version is the player's version.
 * @param droppedFrames is the number of frames dropped during playback.
 * @param droppedBufferLength is the buffer length of dropped frames.
 * @param audioBufferLength is an audio buffer length.
 * @param videoBufferLength is the buffer length of the video.
 * @param totalStalledTime is the total time during which playback was stalled.
 * @param maxTimeShift is the stream's maximal time shift.
 * @param timeShift is the current time shift inside the stream.
 * @param downloadedVideoData is the downloaded video quality.
 * @param downloadedAudioData is the downloaded audio quality.
 * @param playbackVideoData represents the played video quality.
 * @param playbackAudioData represents the played audio quality.
 * @param subtitle is an active subtitle.
 * @param audio is an active audio track.
 */
data class PlayerState @JvmOverloads constructor(
    val isReady: Boolean = false,
    val isPlaying: Boolean = false,
    val hasEnded: Boolean = false,
    val isMuted: Boolean = false,
    val isStalled: Boolean = false,
    val isLive: Boolean = false,
    @SerializedName("getVolume") val volume: Int = 0,
    @SerializedName("getCurrentTime") val currentTime: Double = 0.0,
    @SerializedName("getDuration") val duration: Double = 0.0,
    @SerializedName("getVersion") val version: String = "",
    @SerializedName("getDroppedFrames") val droppedFrames: Int = 0,
    @SerializedName("getDroppedBufferLength") val droppedBufferLength: Double = 0.0,
    @SerializedName("getAudioBufferLength") val audioBufferLength: Double = 0.0,
    @SerializedName("getVideoBufferLength") val videoBufferLength: Double = 0.0,
    @SerializedName("getTotalStalledTime") val totalStalledTime: Double = 0.0,
    @SerializedName("getMaxTimeShift") val maxTimeShift: Double = 0.0,
    @SerializedName("getTimeShift") val timeShift: Double = 0.0,
    @SerializedName("getDownloadedVideoData") val downloadedVideoData: VideoQuality? = null,
    @SerializedName("getDownloadedAudioData") val downloadedAudioData: AudioQuality? = null,
    @SerializedName("getPlaybackVideoData") val playbackVideoData: VideoQuality? = null,
    @SerializedName("getPlaybackAudioData") val playbackAudioData: AudioQuality? = null,
    @SerializedName("getSubtitle") val subtitle: SubtitleTrack? = null,
    @SerializedName("getAudio") val audio: AudioTrack? = null
) {
    // Kotlin names this property's getter getHasEnded(), because the name does not start with
    // "is", while isReady and isPlaying keep their own names as getters. This method lets Java
    // callers also use hasEnded(), and its JVM name does not clash with getHasEnded(). Gson reads
    // and writes fields, not methods, so it adds no JSON key. The property itself has no
    // @SerializedName, so it maps to the key "hasEnded", unlike the "get"-prefixed keys below.
    fun hasEnded(): Boolean = hasEnded
}
