/*
 * Builds the chunk source for one SmoothStreaming track group, choosing how its data source is
 * created from the factory's runtime type. A RequestDataSourceFactory is given a request type
 * derived from the manifest and track group index. Any other factory creates a data source without
 * one. A non-null transfer listener is attached before the data source goes to
 * DefaultSsChunkSource, which loads the chunks.
 */
package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * Custom ChunkSource.Factory for SmoothStreaming which passes the request type of the stream element
 * to a RequestDataSourceFactory when creating the data source of a SsChunkSource.
 */
internal class SmoothStreamingChunkSourceFactory(private val dataSourceFactory: DataSource.Factory) :
    SsChunkSource.Factory {
    override fun createChunkSource(
        manifestLoaderErrorThrower: LoaderErrorThrower,
        manifest: SsManifest,
        trackGroupIndex: Int,
        trackSelection: ExoTrackSelection,
        mediaTransferListener: TransferListener?
    ): SsChunkSource {
        // The request type depends on both the manifest and trackGroupIndex, so each track group
        // can get a different type.
        val dataSource = when (dataSourceFactory) {
            is RequestDataSourceFactory ->
                dataSourceFactory.createDataSource(StreamElementHelper.getRequestType(manifest, trackGroupIndex))

            else -> dataSourceFactory.createDataSource()
        }
        // With a null listener nothing is registered, so transfers on this data source are not
        // reported.
        dataSource.apply { mediaTransferListener?.let { addTransferListener(it) } }
        return DefaultSsChunkSource(
            manifestLoaderErrorThrower,
            manifest,
            trackGroupIndex,
            trackSelection,
            dataSource
        )
    }
}
