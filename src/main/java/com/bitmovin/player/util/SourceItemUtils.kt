package com.bitmovin.player.util

import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.google.android.exoplayer2.util.MimeTypes

/**
 * The URL and MIME type of the stream a source item plays: its adaptive source of the item's type,
 * or its first progressive source.
 */
object SourceItemUtils {
    @JvmStatic
    fun getContentId(sourceItem: SourceItem): String = when (sourceItem.type) {
        MediaSourceType.DASH -> sourceItem.dashSource?.url
        MediaSourceType.HLS -> sourceItem.hlsSource?.url
        MediaSourceType.SMOOTH -> sourceItem.smoothSource?.url
        else -> sourceItem.progressiveSources?.firstOrNull()?.url
    } ?: ""

    @JvmStatic
    fun getMimeType(sourceItem: SourceItem): String = when (sourceItem.type) {
        MediaSourceType.DASH -> SourceMimeType.Dash.mimeType
        MediaSourceType.HLS -> SourceMimeType.Hls.mimeType
        MediaSourceType.SMOOTH -> SourceMimeType.SmoothStreaming.mimeType
        else -> MimeTypes.VIDEO_MP4
    }
}
