package com.bitmovin.player.exoplayer

import com.bitmovin.player.media.source.SingleSampleMediaPeriod
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * Creates a [SingleSampleMediaPeriod] that provides a single subtitle sample.
 */
internal class SubtitleSampleSource(
    trackId: String?,
    subtitle: MediaItem.Subtitle,
    dataSourceFactory: DataSource.Factory,
    durationUs: Long,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    treatLoadErrorsAsEndOfStream: Boolean,
    tag: Any?
) : SingleSampleMediaSource(
    trackId,
    subtitle,
    dataSourceFactory,
    durationUs,
    loadErrorHandlingPolicy,
    treatLoadErrorsAsEndOfStream,
    tag
) {

    /** Factory for creating a [SubtitleSampleSource]. */
    class SubtitleSourceFactory(dataSourceFactory: DataSource.Factory) :
        SingleSampleMediaSource.Factory(dataSourceFactory) {
        /**
         * Narrows the return type so the created source is a SubtitleSampleSource, whose
         * createPeriod yields the player's own SingleSampleMediaPeriod.
         */
        override fun createMediaSource(subtitle: MediaItem.Subtitle, durationUs: Long): SubtitleSampleSource {
            return SubtitleSampleSource(
                trackId,
                subtitle,
                dataSourceFactory,
                durationUs,
                loadErrorHandlingPolicy,
                treatLoadErrorsAsEndOfStream,
                tag
            )
        }
    }

    /**
     * allocator and startPositionUs are not used; every period reads the same single sample
     * described by dataSpec.
     */
    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long
    ): SingleSampleMediaPeriod {
        // Events from this period are dispatched under the given period id through
        // createEventDispatcher(id).
        return SingleSampleMediaPeriod(
            dataSpec,
            dataSourceFactory,
            transferListener,
            format,
            durationUs,
            loadErrorHandlingPolicy,
            createEventDispatcher(id),
            treatLoadErrorsAsEndOfStream
        )
    }
}
