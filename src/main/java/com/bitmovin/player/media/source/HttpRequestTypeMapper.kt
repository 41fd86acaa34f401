package com.bitmovin.player.media.source

import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.SequenceableLoader
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream

/** Maps an ExoPlayer track type to the request type of its media segments. */
internal object HttpRequestTypeMapper {
    fun map(trackType: Int): HttpRequestType = when (trackType) {
        C.TRACK_TYPE_AUDIO -> HttpRequestType.MEDIA_AUDIO
        C.TRACK_TYPE_VIDEO -> HttpRequestType.MEDIA_VIDEO
        C.TRACK_TYPE_TEXT -> HttpRequestType.MEDIA_SUBTITLES
        else -> HttpRequestType.UNKNOWN
    }
}

/** The track type a loader loads (1 = audio, 2 = video), or C.TRACK_TYPE_UNKNOWN when it doesn't say. */
internal fun getLoaderType(loader: SequenceableLoader): Int =
    (loader as? ChunkSampleStream<*>)?.primaryTrackType ?: C.TRACK_TYPE_UNKNOWN

/** The lowest buffered position of the loaders, or C.TIME_END_OF_SOURCE when all have finished. */
internal fun getMinBufferedPositionUs(loaders: List<SequenceableLoader>, startValue: Long): Long {
    val positions = loaders.map { it.bufferedPositionUs }.filter { it != C.TIME_END_OF_SOURCE }
    return if (positions.isEmpty()) C.TIME_END_OF_SOURCE else positions.fold(startValue) { min, p -> minOf(min, p) }
}

/**
 * The latest position from which all the loaders hold data. ExoPlayer 2.14.2 tells no loader's
 * buffer start, so each loader counts as buffered from the start of the period.
 */
internal fun getMaxBufferStartPositionUs(loaders: List<SequenceableLoader>, startValue: Long): Long =
    if (loaders.isEmpty()) startValue else maxOf(startValue, 0L)

internal fun TrackedCompositeLoader.getBufferStartPositionUs(): Long = 0L
