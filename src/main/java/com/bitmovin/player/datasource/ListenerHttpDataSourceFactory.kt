/*
 * Wraps HTTP data sources from a base factory in MetricsHttpDataSource with a request type and
 * optional listener; other factory members delegate to the base factory, so settings made here
 * reach it.
 */
package com.bitmovin.player.datasource

import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * An [HttpDataSource.Factory] that produces [MetricsHttpDataSource]
 * instances wrapping the data sources of another [HttpDataSource.Factory].
 */
internal class ListenerHttpDataSourceFactory(
    private val dataSourceType: HttpRequestType,
    private val baseDataSourceFactory: HttpDataSource.Factory,
    private val listener: MetricsHttpDataSource.MetricsListener?
) : HttpDataSource.Factory by baseDataSourceFactory,
    RequestHttpDataSourceFactory {

    /**
     * Passes the type on when the base factory accepts one, so nested wrappers share it; otherwise
     * wraps the base factory's untyped source.
     */
    override fun createHttpDataSource(
        httpRequestType: HttpRequestType
    ): HttpDataSource = MetricsHttpDataSource(
        httpRequestType,
        (baseDataSourceFactory as? RequestHttpDataSourceFactory)
            ?.createHttpDataSource(httpRequestType)
            ?: baseDataSourceFactory.createDataSource(),
        listener
    )

    override fun createDataSource(): HttpDataSource {
        // Untyped requests use the type given at construction.
        return createHttpDataSource(dataSourceType)
    }
}
