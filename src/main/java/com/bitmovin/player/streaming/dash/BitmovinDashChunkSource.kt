package com.bitmovin.player.streaming.dash

import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.bitmovin.player.media.source.HttpRequestTypeMapper
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.source.chunk.ChunkExtractor
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DashSegmentIndex
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * A DefaultDashChunkSource that can replace the representation holders built by the base
 * constructor with Bitmovin holders.
 */
@Suppress("UnstableApiUsage")
class BitmovinDashChunkSource : DefaultDashChunkSource {

    constructor(
        manifestLoaderErrorThrower: LoaderErrorThrower, manifest: DashManifest, periodIndex: Int,
        adaptationSetIndices: IntArray, trackSelection: TrackSelection, trackType: Int,
        dataSource: DataSource, elapsedRealtimeOffsetMs: Long, maxSegmentsPerLoad: Int,
        enableEventMessageTrack: Boolean, closedCaptionFormats: List<Format>, playerEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
        wrapRepresentations: Boolean
    ) : super(
        manifestLoaderErrorThrower,
        manifest,
        periodIndex,
        adaptationSetIndices,
        trackSelection,
        trackType,
        dataSource,
        elapsedRealtimeOffsetMs,
        maxSegmentsPerLoad,
        enableEventMessageTrack,
        closedCaptionFormats,
        playerEmsgHandler
    ) {
        // By this point the base constructor has filled representationHolders. When
        // wrapRepresentations is false, those holders stay as they are.
        if (wrapRepresentations) {
            val periodDurationUs = manifest.getPeriodDurationUs(periodIndex)
            // There is one holder per selected track, and index i matches index i of
            // trackSelection. Representations are indexed by position in the track group, so
            // getIndexInTrackGroup translates the selection index, e.g. selection 0 may point to
            // representation 2.
            representationHolders = Array(trackSelection.length()) { i ->
                val representation = representations[trackSelection.getIndexInTrackGroup(i)]
                representation.wrapWithBitmovinHolder(
                    periodDurationUs,
                    trackType,
                    enableEventMessageTrack,
                    closedCaptionFormats,
                    playerEmsgHandler
                )
            }
        }
    }

    /**
     * By default each load fetches one segment and representations are wrapped.
     */
    class BitmovinDashChunkSourceFactory(
        private val dataSourceFactory: DataSource.Factory,
        private val maxSegmentsPerLoad: Int = 1,
        private val wrapRepresentations: Boolean = true
    ) : DashChunkSource.Factory {

        override fun createDashChunkSource(
            manifestLoaderErrorThrower: LoaderErrorThrower,
            manifest: DashManifest,
            periodIndex: Int,
            adaptationSetIndices: IntArray,
            trackSelection: TrackSelection,
            trackType: Int,
            elapsedRealtimeOffsetMs: Long,
            enableEventMessageTrack: Boolean,
            closedCaptionFormats: List<Format>,
            playerEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
            transferListener: TransferListener?
        ): DashChunkSource {
            // Only a RequestDataSourceFactory can take the request type derived from trackType.
            // Any other factory gets a plain data source, and the track type is not passed on.
            val dataSource = if (dataSourceFactory is RequestDataSourceFactory) {
                dataSourceFactory.createDataSource(HttpRequestTypeMapper.map(trackType))
            } else {
                dataSourceFactory.createDataSource()
            }

            // The listener is attached before the data source is handed to the chunk source. A
            // null transferListener adds nothing.
            transferListener?.let { dataSource.addTransferListener(it) }

            return BitmovinDashChunkSource(
                manifestLoaderErrorThrower,
                manifest,
                periodIndex,
                adaptationSetIndices,
                trackSelection,
                trackType,
                dataSource,
                elapsedRealtimeOffsetMs,
                maxSegmentsPerLoad,
                enableEventMessageTrack,
                closedCaptionFormats,
                playerEmsgHandler,
                this.wrapRepresentations
            )
        }
    }

    /**
     * Makes both RepresentationHolder constructors reachable from subclasses. It adds no state of
     * its own.
     */
    protected abstract class BaseRepresentationHolder : DefaultDashChunkSource.RepresentationHolder {

        /**
         * Takes a ready chunk extractor, and segmentIndex may be null.
         */
        protected constructor(
            periodDurationUs: Long, representation: Representation, chunkExtractor: ChunkExtractor,
            timeOffsetUs: Long, segmentIndex: DashSegmentIndex?
        ) : super(periodDurationUs, representation, chunkExtractor, timeOffsetUs, segmentIndex)

        /**
         * Takes track settings instead of an extractor, and playerEmsgTrackOutput may be null.
         */
        protected constructor(
            periodDurationUs: Long, trackType: Int, representation: Representation,
            enableEventMessageTrack: Boolean, closedCaptionFormats: List<Format>,
            playerEmsgTrackOutput: TrackOutput?
        ) : super(
            periodDurationUs,
            trackType,
            representation,
            enableEventMessageTrack,
            closedCaptionFormats,
            playerEmsgTrackOutput
        )
    }

}
