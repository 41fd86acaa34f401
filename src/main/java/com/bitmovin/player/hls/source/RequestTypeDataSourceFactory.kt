package com.bitmovin.player.hls.source

import android.net.Uri
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.bitmovin.player.media.source.hls.playlist.BitmovinHlsPlaylistTracker.DeferredDataSource
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.UriUtil

/**
 * Hls data source factory capable for mapping HLS data types to DRM, media video, audio and
 * subtitle data sources.
 */
@Suppress("UnstableApiUsage")
class RequestTypeDataSourceFactory(
    private val dataSourceFactory: DataSource.Factory
) : HlsDataSourceFactory {
    /** The source's playlist tracker, which knows the rendition of each media segment. */
    var playlistTracker: HlsPlaylistTracker? = null

    override fun createDataSource(dataType: Int): DataSource {
        // Other factories cannot take a request type, so dataType is ignored for them.
        if (dataSourceFactory !is RequestDataSourceFactory) {
            return dataSourceFactory.createDataSource()
        }
        // ExoPlayer asks for media sources untyped: each segment is typed when it is opened.
        if (dataType == C.DATA_TYPE_MEDIA) return DeferredDataSource { createDataSource(renditionDataType(it.uri)) }

        // Custom data types above the ExoPlayer base distinguish video, audio and subtitle media
        val requestType = when (dataType) {
            // Any type not listed here becomes UNKNOWN.
            C.DATA_TYPE_DRM -> HttpRequestType.KEY_HLS_AES
            C.DATA_TYPE_CUSTOM_BASE + 1 -> HttpRequestType.MEDIA_VIDEO
            C.DATA_TYPE_CUSTOM_BASE + 2 -> HttpRequestType.MEDIA_AUDIO
            C.DATA_TYPE_CUSTOM_BASE + 3 -> HttpRequestType.MEDIA_SUBTITLES
            else -> HttpRequestType.UNKNOWN
        }

        return dataSourceFactory.createDataSource(requestType)
    }

    /**
     * The data type of the video variant (+1), audio (+2) or subtitle rendition (+3) whose playlist holds the segment.
     * A playlist that is a rendition keeps the rendition's type even when it is listed as a variant too.
     */
    private fun renditionDataType(uri: Uri): Int {
        val tracker = playlistTracker ?: return C.DATA_TYPE_UNKNOWN
        val master = tracker.masterPlaylist ?: return C.DATA_TYPE_UNKNOWN
        val index = listOf(master.variants.map { it.url }, master.audios.mapNotNull { it.url }, master.subtitles.mapNotNull { it.url })
            .indexOfLast { urls ->
                urls.any { url ->
                    tracker.getPlaylistSnapshot(url, false)?.let { playlist ->
                        playlist.segments.any { segment ->
                            listOfNotNull(segment, segment.initializationSegment).any { UriUtil.resolveToUri(playlist.baseUri, it.url) == uri }
                        }
                    } == true
                }
            }
        return if (index < 0) C.DATA_TYPE_UNKNOWN else C.DATA_TYPE_CUSTOM_BASE + 1 + index
    }
}
