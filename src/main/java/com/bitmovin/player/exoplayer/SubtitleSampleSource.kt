package com.bitmovin.player.exoplayer

import android.net.Uri
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Factory for side-loaded subtitle sources: each provides a single subtitle sample, loaded as a
 * MEDIA_SUBTITLES request when the data source factory takes request types.
 */
internal class SubtitleSourceFactory(dataSourceFactory: DataSource.Factory) {
    private val factory = SingleSampleMediaSource.Factory {
        (dataSourceFactory as? RequestDataSourceFactory)?.createDataSource(HttpRequestType.MEDIA_SUBTITLES)
            ?: dataSourceFactory.createDataSource()
    }

    fun createMediaSource(uri: Uri, format: Format, durationUs: Long): SingleSampleMediaSource =
        factory.createMediaSource(uri, format, durationUs)
}
