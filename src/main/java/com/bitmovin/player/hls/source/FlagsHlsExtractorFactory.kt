package com.bitmovin.player.hls.source

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.source.hls.BundledHlsMediaChunkExtractor
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.util.TimestampAdjuster

@Suppress("UnstableApiUsage")
/**
 * A factory for [BundledHlsMediaChunkExtractor] instances which allows to add fragmented MP4 extractor flags
 * on the creation of a new extractor instance.
 *
 * @param extraFlags The extractor flags to add (merge) to existing ones.
 */
class FlagsHlsExtractorFactory(@FragmentedMp4Extractor.Flags private val extraFlags: Int) : DefaultHlsExtractorFactory() {
    /**
     * The flags are OR-ed with the existing ones, so flags can be added but never cleared. For
     * example, existing 0b01 with extra 0b10 gives 0b11. All other constructor arguments come from
     * the existing extractor.
     */
    private fun FragmentedMp4Extractor.withFlags(@FragmentedMp4Extractor.Flags flags: Int) =
        FragmentedMp4Extractor(
            flags or this.flags, // add new flags to existing one
            timestampAdjuster,
            sideloadedTrack,
            closedCaptionFormats,
            additionalEmsgTrackOutput
        )

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        extractorInput: ExtractorInput
    ): BundledHlsMediaChunkExtractor {
        // The default factory still chooses the extractor type from the format, URI and content.
        // Only the result is adjusted afterwards.
        val bundledExtractor = super.createExtractor(
            uri,
            format,
            muxedCaptionFormats,
            timestampAdjuster,
            responseHeaders,
            extractorInput
        )

        // Only fragmented MP4 extractors receive extraFlags. The new wrapper reuses the bundled
        // one's master playlist format and timestamp adjuster, so the same adjuster object keeps
        // applying.
        return when (val internalExtractor = bundledExtractor.extractor) {
            is FragmentedMp4Extractor -> {
                // A new fragmented MP4 extractor with the additional flags replaces the bundled one.
                BundledHlsMediaChunkExtractor(
                    internalExtractor.withFlags(extraFlags),
                    bundledExtractor.masterPlaylistFormat,
                    bundledExtractor.timestampAdjuster
                )
            }
            else -> {
                // Other extractor type -> we can just return the extractor as it is
                bundledExtractor
            }
        }
    }
}
