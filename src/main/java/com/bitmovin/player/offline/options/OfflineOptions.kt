/*
 * Top-level factory functions build the offline content options and their video, audio, text and
 * thumbnail entries. Each one passes its arguments unchanged to the matching constructor, so
 * callers outside this module can create entries without using the constructors directly. The
 * internal extension at the end gives code in this module an entry's stream key.
 */
package com.bitmovin.player.offline.options

import com.google.android.exoplayer2.offline.StreamKey

fun createOfflineContentOptions(
    videoEntries: List<VideoOfflineOptionEntry>?,
    audioEntries: List<AudioOfflineOptionEntry>?,
    textEntries: List<TextOfflineOptionEntry>?,
    thumbnailEntry: ThumbnailOfflineOptionEntry?
) = OfflineContentOptions(
    videoEntries,
    audioEntries,
    textEntries,
    thumbnailEntry
)

fun createVideoOptionEntry(id: String?, index: Int, mimeType: String?, language: String?,
                           label: String?, width: Int, height: Int, frameRate: Float,
                           streamKey: StreamKey?, state: OfflineOptionEntryState?) =
    VideoOfflineOptionEntry(id, index, mimeType, language, label, width, height, frameRate,
        streamKey, state)

fun createAudioOptionEntry(id: String?, index: Int, mimeType: String?, language: String?,
                           label: String?, channelCount: Int, sampleRate: Int, streamKey: StreamKey?,
                           state: OfflineOptionEntryState?) =
    AudioOfflineOptionEntry(id, index, mimeType, language, label, channelCount, sampleRate,
        streamKey, state)

fun createTextOptionEntry(id: String?, index: Int, mimeType: String?, language: String?,
                          label: String?, streamKey: StreamKey?, state: OfflineOptionEntryState?) =
    TextOfflineOptionEntry(id, index, mimeType, language, label, streamKey, state)

/**
 * A thumbnail entry takes no stream key from the caller; it always gets a key whose period, group
 * and track indices are all zero.
 */
fun createThumbnailOptionEntry(id: String?, state: OfflineOptionEntryState?) =
    ThumbnailOfflineOptionEntry(id, StreamKey(0, 0, 0), state)

internal fun OfflineOptionEntry.getStreamKey(): StreamKey = streamKey
