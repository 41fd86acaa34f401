package com.bitmovin.player.offline.storage

import com.bitmovin.player.offline.download.DownloadUtils
import com.google.android.exoplayer2.offline.StreamKey

/**
 * Identifies a stored track by [key]; [id] is its stored form.
 */
open class TrackIdentifier<T>(val key: T, val id: String)

/** A track of an adaptive source, stored as "period:group:track". */
class StreamKeyTrackIdentifier(key: StreamKey) : TrackIdentifier<StreamKey>(key, DownloadUtils.toStreamKeyId(key))

/** The thumbnail track. */
object ThumbnailTrackIdentifier : TrackIdentifier<String>("thumb", "thumb")

/**
 * A stored track and its download state ([com.google.android.exoplayer2.offline.Download] state code).
 */
class TrackState(val trackIdentifier: TrackIdentifier<*>?, val state: Int)

/** Persisted pause state of a content's downloads. */
enum class OfflineState { SUSPENDED, RESUMABLE }
