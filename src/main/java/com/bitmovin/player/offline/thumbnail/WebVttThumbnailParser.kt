package com.bitmovin.player.offline.thumbnail

import android.net.Uri
import com.bitmovin.player.config.Thumbnail
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.text.SubtitleDecoderException
import com.google.android.exoplayer2.text.webvtt.WebvttCueParser
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil
import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.exoplayer2.util.UriUtil
import java.io.IOException
import java.io.InputStream

/**
 * Reads a WebVTT thumbnail track: each cue's payload names an image, relative to the track, with an
 * optional `#xywh=x,y,w,h` region of a sprite.
 */
internal class WebVttThumbnailParser {

    /**
     * @throws IOException on read errors; for a malformed track its cause is a [SubtitleDecoderException].
     */
    @Throws(IOException::class)
    fun parse(uri: Uri, input: InputStream): List<Thumbnail> {
        val data = ParsableByteArray(input.readBytes())
        try {
            WebvttParserUtil.validateWebvttHeaderLine(data)
        } catch (e: ParserException) {
            throw IOException(SubtitleDecoderException(e))
        }
        // Skips the rest of the header block.
        while (!data.readLine().isNullOrEmpty()) {
        }
        val thumbnails = mutableListOf<Thumbnail>()
        while (true) {
            val cueInfo = WebvttCueParser.parseCue(data, emptyList()) ?: break
            val text = cueInfo.cue.text?.toString()?.trim() ?: ""
            val region = XYWH.find(text)?.groupValues?.drop(1)?.map { it.toInt() } ?: listOf(0, 0, 0, 0)
            thumbnails += Thumbnail(
                cueInfo.startTimeUs / 1_000_000.0,
                cueInfo.endTimeUs / 1_000_000.0,
                region[0],
                region[1],
                region[2],
                region[3],
                UriUtil.resolveToUri(uri.toString(), text.substringBefore('#')),
                text,
            )
        }
        return thumbnails
    }

    private companion object {
        val XYWH = Regex("#xywh=(\\d+),(\\d+),(\\d+),(\\d+)")
    }
}
