package com.bitmovin.player.datasource

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The base HTTP factory of the player's chains: creates [RedirectTrackingHttpDataSource]s, which count
 * their transfers on the given listener and, with [rewriteEnabled], record and reuse redirects.
 */
internal class DefaultHttpDataSourceFactory @JvmOverloads constructor(
    private val userAgent: String,
    private val listener: TransferListener?,
    private val connectTimeoutMillis: Int = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
    private val readTimeoutMillis: Int = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
    private val allowCrossProtocolRedirects: Boolean = false,
    private val rewriteEnabled: Boolean = false,
) : HttpDataSource.BaseFactory() {
    override fun createDataSourceInternal(
        defaultRequestProperties: HttpDataSource.RequestProperties
    ): HttpDataSource = RedirectTrackingHttpDataSource(
        userAgent,
        connectTimeoutMillis,
        readTimeoutMillis,
        allowCrossProtocolRedirects,
        defaultRequestProperties
    ).apply {
        setRewriteEnabled(rewriteEnabled)
        listener?.let { addTransferListener(it) }
    }
}

/** A [DefaultHttpDataSourceFactory] with the given user agent and the default settings. */
internal class UserAgentHttpDataSourceFactory(userAgent: String?, listener: TransferListener?) :
    HttpDataSource.Factory by DefaultHttpDataSourceFactory(userAgent ?: "", listener)
