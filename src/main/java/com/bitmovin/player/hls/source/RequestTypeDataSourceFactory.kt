package com.bitmovin.player.hls.source

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Hls data source factory capable for mapping HLS data types to DRM, media video, audio and
 * subtitle data sources.
 */
@Suppress("UnstableApiUsage")
class RequestTypeDataSourceFactory(
    private val dataSourceFactory: DataSource.Factory
) : HlsDataSourceFactory {
    override fun createDataSource(dataType: Int): DataSource {
        // Other factories cannot take a request type, so dataType is ignored for them.
        if (dataSourceFactory !is RequestDataSourceFactory) {
            return dataSourceFactory.createDataSource()
        }

        // Custom data types above the ExoPlayer base distinguish video, audio and subtitle media
        val requestType = when (dataType) {
            // Any type not listed here, including C.DATA_TYPE_MEDIA, becomes UNKNOWN.
            C.DATA_TYPE_DRM -> HttpRequestType.KEY_HLS_AES
            C.DATA_TYPE_CUSTOM_BASE + 1 -> HttpRequestType.MEDIA_VIDEO
            C.DATA_TYPE_CUSTOM_BASE + 2 -> HttpRequestType.MEDIA_AUDIO
            C.DATA_TYPE_CUSTOM_BASE + 3 -> HttpRequestType.MEDIA_SUBTITLES
            else -> HttpRequestType.UNKNOWN
        }

        return dataSourceFactory.createDataSource(requestType)
    }
}
