package com.bitmovin.player.util

import com.google.android.exoplayer2.util.MimeTypes

/**
 * The MIME types of the sources and tracks the player handles.
 */
enum class SourceMimeType(val mimeType: String) {
    Dash(MimeTypes.APPLICATION_MPD),
    Hls(MimeTypes.APPLICATION_M3U8),
    SmoothStreaming(MimeTypes.APPLICATION_SS),
    WebVtt(MimeTypes.TEXT_VTT),
    SubRip(MimeTypes.APPLICATION_SUBRIP),
    Ttml(MimeTypes.APPLICATION_TTML),
    Json("application/json");

    companion object {
        /**
         * The subtitle MIME type that the file extension of [url] names, or null if it names none.
         */
        @JvmStatic
        fun mimeTypeFromUrl(url: String?): String? {
            val extension = url?.substringBefore('?')?.substringBefore('#')?.substringAfterLast('.', "")?.lowercase()
            return when (extension) {
                "vtt", "webvtt" -> WebVtt.mimeType
                "srt" -> SubRip.mimeType
                "ttml", "dfxp", "xml" -> Ttml.mimeType
                else -> null
            }
        }
    }
}
