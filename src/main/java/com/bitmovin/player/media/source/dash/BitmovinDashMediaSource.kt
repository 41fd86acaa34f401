package com.bitmovin.player.media.source.dash

import com.bitmovin.player.media.source.dash.manifest.DashManifestParser
import com.bitmovin.player.streaming.dash.BitmovinDashChunkSource
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.ParsingLoadable

/** DASH sources of the player: ExoPlayer's DashMediaSource over the player's chunk sources. */
object BitmovinDashMediaSource {
    /** The clock of live DASH sources. */
    interface DashMediaSourceTimeDelegate {
        fun getCurrentTimeMs(): Long
        fun shouldSyncToWallClock(): Boolean
        /** Waits for a clock synchronization still running, if any. */
        fun awaitSynchronization()
    }

    class BitmovinDashSourceFactory private constructor(private val factory: DashMediaSource.Factory) :
        MediaSourceFactory by factory {
        constructor(
            chunkSourceFactory: BitmovinDashChunkSource.BitmovinDashChunkSourceFactory,
            manifestDataSourceFactory: DataSource.Factory,
        ) : this(DashMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory))

        fun setLivePresentationDelayMs(livePresentationDelayMs: Long, overridesManifest: Boolean) = apply {
            factory.setLivePresentationDelayMs(livePresentationDelayMs, overridesManifest)
        }

        fun setManifestParser(manifestParser: ParsingLoadable.Parser<out DashManifest>) = apply {
            factory.setManifestParser(manifestParser)
        }

        fun setCompositeSequenceableLoaderFactory(loaderFactory: CompositeSequenceableLoaderFactory) = apply {
            factory.setCompositeSequenceableLoaderFactory(loaderFactory)
        }

        // ExoPlayer 2.14.2's DashMediaSource takes no low-latency switch or window-update interval:
        // it reads low latency from the manifest and updates its window itself. These settings are
        // therefore not applied.
        fun setLowLatencyEnabled(@Suppress("UNUSED_PARAMETER") lowLatencyEnabled: Boolean) = this
        fun setUpdateIntervalMs(@Suppress("UNUSED_PARAMETER") updateIntervalMs: Int) = this

        /** The clock of live sources: it takes its time from the manifest's UTCTiming, which the player's parser sets. */
        fun setTimeDelegate(timeDelegate: DashMediaSourceTimeDelegate) = setManifestParser(DashManifestParser(timeDelegate))
    }
}
