/*
 * Models the selectable parts of one content. A base entry holds a StreamKey, a read-only state
 * and a writable action. Subclasses add index and format details for video, audio and text tracks,
 * and the thumbnail entry adds nothing. A container gathers the entry lists. Callers read each
 * entry's state and set its action; the download controller turns that pair into requests, delete
 * keys and stored track states.
 */
package com.bitmovin.player.offline.options

import com.google.android.exoplayer2.offline.StreamKey

/**
 * One downloadable part of a content, with its download [state]; set [action] to download or delete it.
 */
abstract class OfflineOptionEntry(
    val id: String?,
    internal val streamKey: StreamKey,
    val state: OfflineOptionEntryState?
) {
    /**
     * Starts null, which means no change. When track states are saved, a DOWNLOAD or DELETE set
     * here takes precedence over the entry's current state.
     */
    var action: OfflineOptionEntryAction? = null
}

/**
 * A null streamKey is replaced by StreamKey(0, 0, 0), so the inherited streamKey is never null.
 */
open class OfflineTrackOptionEntry internal constructor(
    id: String?,
    val index: Int,
    val mimeType: String?,
    val language: String?,
    val label: String?,
    streamKey: StreamKey?,
    state: OfflineOptionEntryState?
) : OfflineOptionEntry(id, streamKey ?: StreamKey(0, 0, 0), state)

class VideoOfflineOptionEntry internal constructor(
    id: String?, index: Int, mimeType: String?, language: String?, label: String?,
    val width: Int, val height: Int, val frameRate: Float,
    streamKey: StreamKey?, state: OfflineOptionEntryState?
) : OfflineTrackOptionEntry(id, index, mimeType, language, label, streamKey, state)

class AudioOfflineOptionEntry internal constructor(
    id: String?, index: Int, mimeType: String?, language: String?, label: String?,
    val channelCount: Int, val sampleRate: Int,
    streamKey: StreamKey?, state: OfflineOptionEntryState?
) : OfflineTrackOptionEntry(id, index, mimeType, language, label, streamKey, state)

class TextOfflineOptionEntry internal constructor(
    id: String?, index: Int, mimeType: String?, language: String?, label: String?,
    streamKey: StreamKey?, state: OfflineOptionEntryState?
) : OfflineTrackOptionEntry(id, index, mimeType, language, label, streamKey, state)

/**
 * Unlike the track entries, this one needs a non-null StreamKey and has no index or format fields.
 */
class ThumbnailOfflineOptionEntry internal constructor(
    id: String?, streamKey: StreamKey, state: OfflineOptionEntryState?
) : OfflineOptionEntry(id, streamKey, state)

enum class OfflineOptionEntryAction { DOWNLOAD, DELETE }

enum class OfflineOptionEntryState { NOT_DOWNLOADED, SUSPENDED, DOWNLOADING, DOWNLOADED, FAILED, DELETING }

/**
 * The entries of a content. Any list may be null.
 */
class OfflineContentOptions internal constructor(
    private val videoEntries: List<VideoOfflineOptionEntry>?,
    private val audioEntries: List<AudioOfflineOptionEntry>?,
    private val textEntries: List<TextOfflineOptionEntry>?,
    val thumbnailOption: ThumbnailOfflineOptionEntry?
) {
    /**
     * A null list reads as empty, so callers can iterate without null checks; a non-null list is
     * returned as it is.
     */
    val videoOptions: List<VideoOfflineOptionEntry> get() = videoEntries.orEmpty()
    val audioOptions: List<AudioOfflineOptionEntry> get() = audioEntries.orEmpty()
    val textOptions: List<TextOfflineOptionEntry> get() = textEntries.orEmpty()
}
