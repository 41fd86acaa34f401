/*
 * Builds a DownloadHelper by passing the media item, optional media source, track selector
 * parameters and renderer capabilities straight to its constructor, exposed to Java callers as a
 * static method through @JvmStatic.
 */
package com.bitmovin.player.download

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

internal object DownloadHelperFactory {
    @JvmStatic
    fun createDownloadHelper(
        mediaItem: MediaItem,
        source: MediaSource?,
        trackSelectorParameters: DefaultTrackSelector.Parameters,
        rendererCapabilities: Array<RendererCapabilities>,
    ): DownloadHelper = DownloadHelper(mediaItem, source, trackSelectorParameters, rendererCapabilities)
}
