package com.bitmovin.player.datasource

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * Opens local URIs (file, asset, content, raw resource, data) itself and hands every other URI
 * (http, https) to [baseDataSource].
 * [transferListener] is the one the base source's factory already counts on; it is not added again,
 * since the stock source would add it to the base as well and count each transfer twice.
 */
@Suppress("UNUSED_PARAMETER")
internal class ContextDataSource(
    context: Context,
    transferListener: TransferListener?,
    baseDataSource: DataSource,
) : DataSource by DefaultDataSource(context, baseDataSource)
