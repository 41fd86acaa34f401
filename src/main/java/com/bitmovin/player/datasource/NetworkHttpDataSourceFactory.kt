/*
 * Wraps HTTP data sources from a base factory in PreprocessingHttpDataSource, giving each the
 * request type and a possibly null NetworkConfiguration; other factory members delegate to the
 * base factory.
 */
package com.bitmovin.player.datasource

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.network.NetworkConfiguration
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * An [HttpDataSource.Factory] that produces [PreprocessingHttpDataSource]
 * instances wrapping the data sources of another [HttpDataSource.Factory].
 */
internal class NetworkHttpDataSourceFactory(
    private val dataSourceType: HttpRequestType,
    private val baseDataSourceFactory: HttpDataSource.Factory,
    private val networkConfiguration: NetworkConfiguration?
) : HttpDataSource.Factory by baseDataSourceFactory,
    RequestHttpDataSourceFactory {

    /**
     * When the base factory accepts a type, the same type goes down the chain, so stacked wrappers
     * agree; otherwise its untyped source is wrapped.
     */
    override fun createHttpDataSource(
        httpRequestType: HttpRequestType
    ): HttpDataSource = PreprocessingHttpDataSource(
        httpRequestType,
        (baseDataSourceFactory as? RequestHttpDataSourceFactory)
            ?.createHttpDataSource(httpRequestType)
            ?: baseDataSourceFactory.createDataSource(),
        networkConfiguration
    )

    override fun createDataSource(): HttpDataSource {
        // Falls back to the type fixed at construction.
        return createHttpDataSource(dataSourceType)
    }
}
