package com.bitmovin.player.offline.download

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.offline.OfflineStreamKey
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download

/**
 * Relative share of overall progress: WebVTT counts 1, video 10, audio 4, text 1. A request whose
 * track type is not known falls back to 5.
 */
internal fun Download.progressWeight(): Int {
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

internal fun createHandlerThread(name: String) = HandlerThread(name)

internal fun createHandler(looper: Looper) = Handler(looper)
