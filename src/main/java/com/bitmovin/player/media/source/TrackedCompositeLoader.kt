/*
 * Wraps a CompositeSequenceableLoader and delegates every SequenceableLoader call to it except
 * reevaluateBuffer, which can be switched off. At construction the loaders are grouped by track
 * type, so audio and video buffer positions can be asked for per group. A type with no loaders
 * falls back to the composite's overall position.
 */
package com.bitmovin.player.media.source

import android.util.SparseArray
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.CompositeSequenceableLoader
import com.google.android.exoplayer2.source.SequenceableLoader

class TrackedCompositeLoader(
    private val loaders: Array<out SequenceableLoader>,
    private val composite: CompositeSequenceableLoader = CompositeSequenceableLoader(loaders),
) : SequenceableLoader by composite {

    private val loadersByType = SparseArray<MutableList<SequenceableLoader>>()
    private var reevaluationEnabled = true

    init {
        groupLoadersByType()
    }

    private fun groupLoadersByType() {
        loaders.forEach { loader ->
            val loaderType = getLoaderType(loader)
            (loadersByType.get(loaderType) ?: mutableListOf()).apply {
                add(loader)
                loadersByType.put(loaderType, this)
            }
        }
    }

    fun setReevaluationEnabled(enabled: Boolean) {
        reevaluationEnabled = enabled
    }

    fun getAudioBufferStartPositionUs(): Long {
        return getGroupBufferStartPositionUs(C.TRACK_TYPE_AUDIO)
    }

    fun getAudioBufferedPositionUs(): Long {
        return getGroupBufferedPositionUs(C.TRACK_TYPE_AUDIO)
    }
    fun getVideoBufferedPositionUs(): Long {
        return getGroupBufferedPositionUs(C.TRACK_TYPE_VIDEO)
    }

    fun getVideoBufferStartPositionUs(): Long {
        return getGroupBufferStartPositionUs(C.TRACK_TYPE_VIDEO)
    }

    override fun reevaluateBuffer(positionUs: Long) {
        // While disabled, the call is dropped rather than forwarded to the composite.
        if (!reevaluationEnabled) return
        composite.reevaluateBuffer(positionUs)
    }

    fun getGroupBufferedPositionUs(type: Int): Long {
        // A type with no loaders in the map falls back to the composite-wide buffered position.
        val loadersInGroup = loadersByType[type] ?: return getBufferedPositionUs()

        return getMinBufferedPositionUs(loadersInGroup, Long.MAX_VALUE)
    }

    fun getGroupBufferStartPositionUs(type: Int): Long {
        val loadersInGroup = loadersByType[type] ?: return getBufferStartPositionUs()

        return getMaxBufferStartPositionUs(loadersInGroup, Long.MIN_VALUE)
    }
}

fun create(loaders: Array<out SequenceableLoader>): TrackedCompositeLoader {
    return TrackedCompositeLoader(loaders)
}
