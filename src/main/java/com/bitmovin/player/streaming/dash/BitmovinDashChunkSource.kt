/*
 * Chunk source for DASH periods whose segment loads go through a data source typed by the track's
 * request type. The nested factory creates one data source per chunk source and attaches the
 * transfer listener to it. It then hands that data source to the BitmovinDashChunkSource
 * constructor, which passes everything on to DefaultDashChunkSource with the bundled chunk
 * extractor factory. Apart from the event message flag, the factory's own settings only fill in
 * the segments per load and the extractor choice.
 */
package com.bitmovin.player.streaming.dash

import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.bitmovin.player.media.source.HttpRequestTypeMapper
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DashSegmentIndex
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoaderErrorThrower
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The player's DefaultDashChunkSource, whose segment requests carry the request type of their track.
 */
@Suppress("UnstableApiUsage")
class BitmovinDashChunkSource : DefaultDashChunkSource {

    /**
     * Passes its arguments to DefaultDashChunkSource in the same order, with
     * BundledChunkExtractor.FACTORY prepended as the chunk extractor factory, so callers cannot
     * pick another extractor.
     */
    constructor(
        manifestLoaderErrorThrower: LoaderErrorThrower, manifest: DashManifest, periodIndex: Int,
        adaptationSetIndices: IntArray, trackSelection: ExoTrackSelection, trackType: Int,
        dataSource: DataSource, elapsedRealtimeOffsetMs: Long, maxSegmentsPerLoad: Int,
        enableEventMessageTrack: Boolean, closedCaptionFormats: List<Format>, playerEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?
    ) : super(
        BundledChunkExtractor.FACTORY,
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
    )

    /**
     * By default each load fetches one segment, and event message tracks are enabled where the
     * period asks for them.
     */
    class BitmovinDashChunkSourceFactory(
        private val dataSourceFactory: DataSource.Factory,
        private val maxSegmentsPerLoad: Int = 1,
        private val enableEventMessageTrack: Boolean = true
    ) : DashChunkSource.Factory {

        override fun createDashChunkSource(
            manifestLoaderErrorThrower: LoaderErrorThrower,
            manifest: DashManifest,
            periodIndex: Int,
            adaptationSetIndices: IntArray,
            trackSelection: ExoTrackSelection,
            trackType: Int,
            elapsedRealtimeOffsetMs: Long,
            enableEventMessageTrack: Boolean,
            closedCaptionFormats: List<Format>,
            playerEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
            transferListener: TransferListener?
        ): DashChunkSource {
            // Only a RequestDataSourceFactory can take a request type, so HttpRequestTypeMapper
            // turns the track type into one; the single data source made here serves every segment
            // load of this chunk source.
            val dataSource = if (dataSourceFactory is RequestDataSourceFactory) {
                dataSourceFactory.createDataSource(HttpRequestTypeMapper.map(trackType))
            } else {
                // Any other factory gives an untyped data source, so its requests carry no request
                // type.
                dataSourceFactory.createDataSource()
            }

            // The listener is added before the data source reaches the chunk source, so transfers
            // of every segment load are reported; a null listener adds nothing.
            transferListener?.let { dataSource.addTransferListener(it) }

            // The event message track is on only if both the caller and this factory allow it; a
            // factory built with enableEventMessageTrack = false turns it off even when the caller
            // passes true.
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
                enableEventMessageTrack && this.enableEventMessageTrack,
                closedCaptionFormats,
                playerEmsgHandler
            )
        }
    }
}
