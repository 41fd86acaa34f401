package com.bitmovin.player.offline.download

import com.bitmovin.player.offline.options.OfflineContentOptions
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.util.MimeTypes
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** What the download controller asks of the handler of one content. */
internal interface DownloadTracker {
    val isPrepared: Boolean
    val isLoading: Boolean
    fun release()
    fun setListener(listener: DownloadListener?)
    fun createDownloadRequests(offlineContentOptions: OfflineContentOptions): List<DownloadRequest>
    fun getDeleteKeys(offlineContentOptions: OfflineContentOptions): List<String>
    fun buildOptions(): OfflineContentOptions
}

/** Events of a handler; [onProgress] reports 0 to 100. */
internal interface DownloadListener {
    fun onCompleted()
    fun onStopped()
    fun onResumed()
    fun onSuspended()
    fun onError(code: Int, vararg args: String?)
    fun onProgress(progress: Float)
}

/** The fields of a [StreamKey] (StreamKey of other origins compare equal by them). */
internal data class StreamKeyIdentity(val periodIndex: Int, val groupIndex: Int, val trackIndex: Int)

internal object StreamKeyIdentityFactory {
    fun create(key: StreamKey) = StreamKeyIdentity(key.periodIndex, key.groupIndex, key.trackIndex)
}

/** The C.TRACK_TYPE_* of a format, from its sample or container MIME type. */
internal fun getTrackType(format: Format): Int =
    MimeTypes.getTrackType(format.sampleMimeType).takeIf { it != C.TRACK_TYPE_UNKNOWN }
        ?: MimeTypes.getTrackType(format.containerMimeType)

internal val logger: Logger = LoggerFactory.getLogger(DownloadTracker::class.java)
