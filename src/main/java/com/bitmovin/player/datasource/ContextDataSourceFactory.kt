package com.bitmovin.player.datasource

import android.content.Context
import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * An implementation of [DataSource.Factory] that creates [ContextDataSource]
 * instances from input provided by another DataSource.Factory.
 */
internal class ContextDataSourceFactory(
    context: Context,
    private val transferListener: TransferListener?,
    private val baseDataSourceFactory: DataSource.Factory
) : RequestDataSourceFactory {

    /**
     * @param context A context.
     * @param userAgent The user agent.
     * @param listener An optional listener.
     */
    constructor(
        context: Context,
        userAgent: String?,
        listener: TransferListener?
    ) : this(
        context,
        listener,
        UserAgentHttpDataSourceFactory(userAgent, listener)
    )

    /**
     * The application context is kept so this factory never holds a shorter-lived context such as
     * an Activity.
     */
    private val context: Context = context.applicationContext

    /**
     * The request type is unknown here, so the base source is created without one.
     */
    override fun createDataSource() = ContextDataSource(
        context,
        transferListener,
        baseDataSourceFactory.createDataSource()
    )

    /**
     * The request type reaches the base only when it is a RequestHttpDataSourceFactory. Any other
     * base factory ignores the type.
     */
    override fun createDataSource(httpRequestType: HttpRequestType): DataSource = ContextDataSource(
        context,
        transferListener,
        (baseDataSourceFactory as? RequestHttpDataSourceFactory)
            ?.createHttpDataSource(httpRequestType)
            ?: baseDataSourceFactory.createDataSource()
    )
}
