/*
 * Wraps a MetadataDecoder and reports each successful decode, with its timestamp in seconds, to an
 * optional callback.
 */
package com.bitmovin.player.exoplayer.metadata

import com.bitmovin.player.util.TimeUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataDecoder
import com.google.android.exoplayer2.metadata.MetadataInputBuffer

/**
 * A callback metadata decoder that relays decoded metadata via the given callback.
 */
internal class CallbackMetadataDecoder(
    private val metadataDecoder: MetadataDecoder,
    private var callback: ((Metadata, Double) -> Unit)?
) : MetadataDecoder {

    override fun decode(inputBuffer: MetadataInputBuffer): Metadata? {
        // A null result is returned without calling the callback. Otherwise the buffer's
        // microsecond timestamp goes to milliseconds through C.usToMs, then through
        // TimeUtils.toSeconds.
        return metadataDecoder.decode(inputBuffer)?.also { metadata ->
            callback?.invoke(metadata, TimeUtils.toSeconds(C.usToMs(inputBuffer.timeUs)))
        }
    }
}
