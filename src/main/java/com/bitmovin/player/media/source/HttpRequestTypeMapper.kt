package com.bitmovin.player.media.source

import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.SampleQueue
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
 * The latest position from which all the loaders hold data: the first sample in each chunk stream's
 * queue. C.TIME_UNSET while a loader holds none or is of another kind.
 */
internal fun getMaxBufferStartPositionUs(loaders: List<SequenceableLoader>, startValue: Long): Long {
    val starts = loaders.map { loader ->
        (loader as? ChunkSampleStream<*>)?.let { (primarySampleQueue.get(it) as SampleQueue).firstTimestampUs } ?: Long.MIN_VALUE
    }
    return if (Long.MIN_VALUE in starts) C.TIME_UNSET else starts.fold(startValue) { max, start -> maxOf(max, start) }
}

// ExoPlayer 2.14.2 keeps a chunk stream's sample queue private.
private val primarySampleQueue = ChunkSampleStream::class.java.getDeclaredField("primarySampleQueue").apply { isAccessible = true }

// Without a loader of the type its buffer start is not known.
internal fun TrackedCompositeLoader.getBufferStartPositionUs(): Long = C.TIME_UNSET
