package com.bitmovin.player.smoothstreaming

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.media.source.HttpRequestTypeMapper
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest

internal object StreamElementHelper {
    /** The request type of the chunks of the manifest's stream element at [streamElementIndex]. */
    fun getRequestType(manifest: SsManifest, streamElementIndex: Int): HttpRequestType =
        HttpRequestTypeMapper.map(manifest.streamElements[streamElementIndex].type)
}
