/*
 * Loads HLS playlists through ExoPlayer's DefaultHlsPlaylistTracker, choosing one of two HLS data
 * source factories for each playlist load. The public constructor creates a one-slot URI holder
 * that is shared by the tracker's data source lambda and by start. start writes the initial
 * playlist URI into that slot before it delegates. Later manifest loads whose URI equals the
 * stored one use the master factory, and all other manifest loads use the variant factory. The URI
 * is only known when a load opens, so manifest loads get a DeferredDataSource that picks its
 * factory in open.
 */
package com.bitmovin.player.media.source.hls.playlist

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistTracker
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * ExoPlayer's playlist tracker, but the master playlist (the URI the tracker starts with) loads
 * through [masterDataSourceFactory] and every media playlist through [variantDataSourceFactory],
 * so that each request carries its own request type.
 */
class BitmovinHlsPlaylistTracker private constructor(
    private val uriHolder: Array<Uri?>,
    private val tracker: DefaultHlsPlaylistTracker,
) : HlsPlaylistTracker by tracker {
    /**
     * Allocates the shared holder, which stays empty until start fills it.
     */
    constructor(
        masterDataSourceFactory: HlsDataSourceFactory,
        variantDataSourceFactory: HlsDataSourceFactory,
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        playlistParserFactory: HlsPlaylistParserFactory,
    ) : this(arrayOfNulls<Uri>(1), masterDataSourceFactory, variantDataSourceFactory, loadErrorHandlingPolicy, playlistParserFactory)

    /**
     * The lambda captures uriHolder, so it sees the URI that start stores later; before that, no
     * URI matches the empty slot and every manifest load goes to variant. Data types other than
     * C.DATA_TYPE_MANIFEST always use master, created at once.
     */
    private constructor(
        uriHolder: Array<Uri?>,
        master: HlsDataSourceFactory,
        variant: HlsDataSourceFactory,
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        playlistParserFactory: HlsPlaylistParserFactory,
    ) : this(
        uriHolder,
        DefaultHlsPlaylistTracker(
            { dataType ->
                if (dataType == C.DATA_TYPE_MANIFEST) DeferredDataSource { (if (it.uri == uriHolder[0]) master else variant).createDataSource(dataType) }
                else master.createDataSource(dataType)
            },
            loadErrorHandlingPolicy,
            playlistParserFactory,
        ),
    )

    override fun start(
        initialPlaylistUri: Uri,
        eventDispatcher: MediaSourceEventListener.EventDispatcher,
        primaryPlaylistListener: HlsPlaylistTracker.PrimaryPlaylistListener,
    ) {
        // Must come before the delegate call, because the tracker may open the initial playlist
        // from within start, and that open compares against this slot.
        uriHolder[0] = initialPlaylistUri
        tracker.start(initialPlaylistUri, eventDispatcher, primaryPlaylistListener)
    }

    /** Creates its source when it learns what it opens (a playlist's or a segment's source, typed by it). */
    internal class DeferredDataSource(private val create: (DataSpec) -> DataSource) : DataSource {
        /**
         * Listeners added before open are stored here and attached to every source that open
         * creates.
         */
        private val transferListeners = mutableListOf<TransferListener>()
        /**
         * The source of the current open; null before the first open and after close.
         */
        private var upstream: DataSource? = null

        override fun addTransferListener(transferListener: TransferListener) {
            transferListeners.add(transferListener)
        }

        /**
         * Each call builds a new source from the DataSpec, attaches all stored listeners, keeps
         * the source as upstream and returns the length that the source's open reports.
         */
        override fun open(dataSpec: DataSpec): Long {
            return create(dataSpec).also { source ->
                transferListeners.forEach { source.addTransferListener(it) }
                upstream = source
            }.open(dataSpec)
        }

        /**
         * Needs a prior open; after close, upstream is null and the !! throws.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream!!.read(buffer, offset, length)

        /**
         * null while no source is open.
         */
        override fun getUri(): Uri? = upstream?.uri

        /**
         * Empty map while no source is open.
         */
        override fun getResponseHeaders(): Map<String, List<String>> = upstream?.responseHeaders ?: emptyMap()

        override fun close() {
            // Clearing upstream makes getUri and the headers report nothing until the next open
            // creates a fresh source.
            upstream?.close()
            upstream = null
        }
    }
}
