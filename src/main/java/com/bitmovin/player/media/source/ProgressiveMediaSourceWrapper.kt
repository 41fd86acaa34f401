package com.bitmovin.player.media.source

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Progressive sources of the player: the stock ProgressiveMediaSource, whose requests carry the
 * MEDIA_PROGRESSIVE request type and whose load errors go through [ProgressiveMediaPeriodWrapper],
 * so that the player can apply its own load error handling.
 */
internal object ProgressiveMediaSourceWrapper {
    /**
     * A RequestDataSourceFactory is asked for a MEDIA_PROGRESSIVE data source so these requests
     * carry that request type; any other factory uses its plain createDataSource.
     */
    internal class ProgressiveSourceFactory(dataSourceFactory: DataSource.Factory) :
        MediaSourceFactory by ProgressiveMediaSource.Factory(DataSource.Factory {
            (dataSourceFactory as? RequestDataSourceFactory)
                ?.createDataSource(HttpRequestType.MEDIA_PROGRESSIVE)
                ?: dataSourceFactory.createDataSource()
        }).setLoadErrorHandlingPolicy(ProgressiveMediaPeriodWrapper())
}

internal typealias ProgressiveMediaSourceFactory = ProgressiveMediaSourceWrapper.ProgressiveSourceFactory
