/*
 * Shared helpers for offline downloads. An id is built by writing an ExoPlayer StreamKey as
 * period:group:track text and putting the content id from OfflineContentHelper in front of it, so
 * the same key gives different ids for different content ids. ExoPlayer Download state codes are
 * mapped to OfflineOptionEntryState, and resolveState keeps a failed entry failed while it sits
 * re-queued. The remaining functions build a one-entry video options object, weight a download's
 * share of progress, and create handlers, handler threads and progress trackers.
 */
package com.bitmovin.player.offline.download

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineStreamKey
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.ThumbnailOfflineOptionEntry
import com.bitmovin.player.offline.options.createOfflineContentOptions
import com.bitmovin.player.offline.options.createVideoOptionEntry
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.StreamKey
import java.util.UUID

object DownloadUtils {
    fun getPrefixedId(id: String, content: OfflineContent): String {
        return prefixWithContentId(id, content)
    }

    private fun formatStreamKey(key: StreamKey): String {
        // Separators keep the fields apart: StreamKey(1, 12, 3) gives "1:12:3" and StreamKey(11,
        // 2, 3) gives "11:2:3", and without separators both would be "1123".
        return key.periodIndex.toString() + ":" + key.groupIndex + ":" + key.trackIndex
    }

    fun toStreamKeyId(key: StreamKey): String {
        return formatStreamKey(key)
    }

    private fun prefixWithContentId(id: String, content: OfflineContent): String {
        // No separator is added, so content id X and id "thumb" give "Xthumb".
        return OfflineContentHelper.getContentId(content) + id
    }

    fun getStreamKeyId(streamKey: StreamKey, offlineContent: OfflineContent): String {
        return prefixWithContentId(formatStreamKey(streamKey), offlineContent)
    }

    fun createOptions(videoState: OfflineOptionEntryState?,
                      thumbnailEntry: ThumbnailOfflineOptionEntry?
    ): OfflineContentOptions {
        // Each call gives the single video entry a fresh random UUID as its id. Its numeric fields
        // are -1, its text fields null and its stream key (0, 0, 0), so only videoState and the
        // thumbnail entry carry caller data. The audio and text lists are empty.
        return createOfflineContentOptions(listOf(
            createVideoOptionEntry(
                UUID.randomUUID().toString(), -1, null,
                null, null, -1, -1, -1f, StreamKey(0, 0, 0), videoState
            )), emptyList(), emptyList(), thumbnailEntry
        )
    }

    /**
     * Throws if videoOptions is empty.
     */
    fun getVideoAction(offlineContentOptions: OfflineContentOptions): OfflineOptionEntryAction? {
        // Only the first video entry is read, and createOptions builds exactly one.
        return offlineContentOptions.videoOptions[0].action
    }

    fun stateFromCode(state: Int): OfflineOptionEntryState {
        return when(state) {
            // Queued and restarting both read as SUSPENDED, stopped reads as NOT_DOWNLOADED, and
            // any other code also falls back to NOT_DOWNLOADED.
            Download.STATE_QUEUED -> OfflineOptionEntryState.SUSPENDED
            Download.STATE_STOPPED -> OfflineOptionEntryState.NOT_DOWNLOADED
            Download.STATE_DOWNLOADING -> OfflineOptionEntryState.DOWNLOADING
            Download.STATE_COMPLETED -> OfflineOptionEntryState.DOWNLOADED
            Download.STATE_FAILED -> OfflineOptionEntryState.FAILED
            Download.STATE_REMOVING -> OfflineOptionEntryState.DELETING
            Download.STATE_RESTARTING -> OfflineOptionEntryState.SUSPENDED
            else -> OfflineOptionEntryState.NOT_DOWNLOADED
        }
    }

    fun resolveState(previousState: OfflineOptionEntryState?,
                     newState: Int
    ): OfflineOptionEntryState {
        // A failed entry stays FAILED while it is only re-queued: previous FAILED with
        // STATE_QUEUED gives FAILED, but previous FAILED with STATE_DOWNLOADING gives DOWNLOADING.
        return if (previousState == OfflineOptionEntryState.FAILED &&
            newState == Download.STATE_QUEUED) {
            OfflineOptionEntryState.FAILED
        } else {
            stateFromCode(newState)
        }
    }

    fun createHandler(handlerThread: HandlerThread): Handler {
        // The looper is only available once the thread has started, so start the thread before
        // calling this.
        return Handler(handlerThread.looper)
    }
}

/**
 * Relative share of overall progress: WebVTT counts 1, video 10, audio 4, text 1. A request whose
 * track type is not known falls back to 5.
 */
internal fun Download.progressWeight(): Int {
    // The mime type is checked before the id is parsed, so a WebVTT request weighs 1 whatever
    // track type its id encodes.
    if (request.mimeType == SourceMimeType.WebVtt.mimeType) {
        return 1
    }

    return when (OfflineStreamKey.trackTypeOf(request.id)) {
        C.TRACK_TYPE_AUDIO -> 4
        C.TRACK_TYPE_VIDEO -> 10
        C.TRACK_TYPE_TEXT -> 1
        else -> 5
    }
}

internal fun createProgressTracker(downloadManager: OfflineDownloadManager, updateIntervalMs: Long) =
    ProgressTracker(downloadManager, updateIntervalMs)

/**
 * The thread is returned unstarted.
 */
internal fun createHandlerThread(name: String) = HandlerThread(name)

internal fun createHandler(looper: Looper) = Handler(looper)
