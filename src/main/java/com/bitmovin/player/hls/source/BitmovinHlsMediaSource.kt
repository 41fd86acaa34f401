package com.bitmovin.player.hls.source

import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource

/**
 * HLS sources of the player: ExoPlayer's HlsMediaSource. [RequestTypeDataSourceFactory] maps the
 * data type of its requests, or a media segment's rendition, to a request type.
 */
internal object BitmovinHlsMediaSource {
    @Suppress("FunctionName")
    fun Factory(hlsDataSourceFactory: HlsDataSourceFactory): HlsMediaSource.Factory =
        HlsMediaSource.Factory(hlsDataSourceFactory)
}
