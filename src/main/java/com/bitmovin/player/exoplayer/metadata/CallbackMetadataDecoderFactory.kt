/*
 * Wraps a MetadataDecoderFactory so every decoder it creates reports its results through one
 * shared callback.
 */
package com.bitmovin.player.exoplayer.metadata

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataDecoder
import com.google.android.exoplayer2.metadata.MetadataDecoderFactory

/**
 * Creates [CallbackMetadataDecoder] instances.
 */
internal class CallbackMetadataDecoderFactory(
    private val metadataDecoderFactory: MetadataDecoderFactory,
    private val callback: ((Metadata, Double) -> Unit)?
) : MetadataDecoderFactory {

    override fun createDecoder(format: Format): MetadataDecoder {
        // Each decoder gets the same callback instance; with a null callback the wrapper just
        // passes decoded metadata through.
        return CallbackMetadataDecoder(metadataDecoderFactory.createDecoder(format), callback)
    }

    override fun supportsFormat(format: Format): Boolean {
        // Delegated unchanged, so wrapping never changes which formats are accepted.
        return metadataDecoderFactory.supportsFormat(format)
    }
}
