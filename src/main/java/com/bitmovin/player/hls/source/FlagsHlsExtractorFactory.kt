package com.bitmovin.player.hls.source

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.source.hls.BundledHlsMediaChunkExtractor
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaChunkExtractor
import com.google.android.exoplayer2.util.FileTypes
import com.google.android.exoplayer2.util.TimestampAdjuster

@Suppress("UnstableApiUsage")
/**
 * A factory for [BundledHlsMediaChunkExtractor] instances which allows to set fragmented MP4 extractor flags
 * on the creation of a new extractor instance.
 *
 * @param extraFlags The extractor flags of the fragmented MP4 extractors.
 */
class FlagsHlsExtractorFactory(@FragmentedMp4Extractor.Flags private val extraFlags: Int) : HlsExtractorFactory {
    private val defaultFactory = DefaultHlsExtractorFactory()

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        extractorInput: ExtractorInput
    ): HlsMediaChunkExtractor {
        // Only fragmented MP4 segments (told by their MIME type, Content-Type or URI) get an
        // extractor with extraFlags; the default factory chooses every other extractor.
        val isMp4 = FileTypes.MP4 == FileTypes.inferFileTypeFromMimeType(format.sampleMimeType) ||
            FileTypes.MP4 == FileTypes.inferFileTypeFromResponseHeaders(responseHeaders) ||
            FileTypes.MP4 == FileTypes.inferFileTypeFromUri(uri)
        return if (isMp4) {
            BundledHlsMediaChunkExtractor(
                FragmentedMp4Extractor(extraFlags, timestampAdjuster, null, muxedCaptionFormats ?: emptyList()),
                format,
                timestampAdjuster
            )
        } else {
            // Other extractor type -> we can just return the extractor as it is
            defaultFactory.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, extractorInput)
        }
    }
}
