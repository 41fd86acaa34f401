package com.bitmovin.player.hls.source

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource

@Suppress("UnstableApiUsage")
/**
 * HLS data source factory which can map [C.DATA_TYPE_MEDIA] to a custom data type provided in the factory.
 */
class RemappingHlsDataSourceFactory(
    private val remappedDataType: Int,
    private val hlsDataSourceFactory: HlsDataSourceFactory
) : HlsDataSourceFactory {
    /**
     * Only C.DATA_TYPE_MEDIA is remapped. Every other type, such as DRM or playlist requests,
     * passes unchanged to the wrapped factory.
     */
    override fun createDataSource(dataType: Int): DataSource {
        return hlsDataSourceFactory.createDataSource(
            if (dataType == C.DATA_TYPE_MEDIA) remappedDataType else dataType
        )
    }
}
