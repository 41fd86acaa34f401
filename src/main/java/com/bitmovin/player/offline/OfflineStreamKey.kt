package com.bitmovin.player.offline

import com.bitmovin.player.offline.download.DownloadUtils
import com.google.android.exoplayer2.offline.StreamKey
import java.util.concurrent.ConcurrentHashMap

/**
 * ExoPlayer's [StreamKey] is final, so the track type (C.TRACK_TYPE_*) of the keys built for the
 * options is kept here, under the id of the download request that the key gets
 * ([DownloadUtils.getStreamKeyId]).
 */
internal object OfflineStreamKey {
    private val trackTypes = ConcurrentHashMap<String, Int>()

    fun create(content: OfflineContent, period: Int, group: Int, track: Int, trackType: Int): StreamKey =
        StreamKey(period, group, track).also { trackTypes[DownloadUtils.getStreamKeyId(it, content)] = trackType }

    fun trackTypeOf(requestId: String): Int? = trackTypes[requestId]
}
