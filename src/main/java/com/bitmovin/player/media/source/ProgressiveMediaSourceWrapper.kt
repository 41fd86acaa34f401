package com.bitmovin.player.media.source

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.datasource.RequestDataSourceFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

/**
 * ProgressiveMediaSource that creates [ProgressiveMediaPeriodWrapper]s, so that the player
 * can apply its own load error handling.
 * MediaPeriods are instantiated from the methods of MediaSource, so the source has to be
 * replaced as well.
 */
internal class ProgressiveMediaSourceWrapper(
    mediaItem: MediaItem,
    dataSourceFactory: DataSource.Factory,
    extractorsFactory: ExtractorsFactory,
    drmSessionManager: DrmSessionManager,
    loadableLoadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    continueLoadingCheckIntervalBytes: Int
) : ProgressiveMediaSource(
    mediaItem,
    dataSourceFactory,
    extractorsFactory,
    drmSessionManager,
    loadableLoadErrorHandlingPolicy,
    continueLoadingCheckIntervalBytes
) {
    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long
    ): MediaPeriod {
        // A RequestDataSourceFactory is asked for a MEDIA_PROGRESSIVE data source so these
        // requests carry that request type; any other factory uses its plain createDataSource.
        val dataSource = (dataSourceFactory as? RequestDataSourceFactory)
            ?.createDataSource(HttpRequestType.MEDIA_PROGRESSIVE)
            ?: dataSourceFactory.createDataSource()

        // The source has a transfer listener only once it has been given one; until then none is
        // attached.
        transferListener?.let {
            // If not null, add transfer listener
            dataSource.addTransferListener(it)
        }
        // Returning the wrapper period here is the point of this class, since periods are only
        // created through this method.
        return ProgressiveMediaPeriodWrapper(
            playbackProperties!!.uri,
            dataSource,
            extractorsFactory,
            drmSessionManager,
            createDrmEventDispatcher(id),
            loadableLoadErrorHandlingPolicy,
            createEventDispatcher(id),
            this,
            allocator,
            playbackProperties!!.customCacheKey,
            continueLoadingCheckIntervalBytes
        )
    }

    internal class ProgressiveSourceFactory(dataSourceFactory: DataSource.Factory) :
        ProgressiveMediaSource.Factory(dataSourceFactory) {
        override fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource {
            // Throws when the item has no playback properties; createPeriod relies on the same
            // non-null properties.
            val playbackProperties = mediaItem.playbackProperties!!
            val builder = mediaItem.buildUpon()
            // The factory's cache key and tag are only used when the item has none of its own
            val keyToSet = if (playbackProperties.customCacheKey != null) null else this.customCacheKey
            if (keyToSet != null) {
                builder.setCustomCacheKey(keyToSet)
            }
            val tagToSet = if (playbackProperties.tag != null) null else this.tag
            if (tagToSet != null) {
                builder.setTag(tagToSet)
            }
            val item = builder.build()

            val dataSourceFactory = this.dataSourceFactory
            val extractorsFactory = this.extractorsFactory
            // A DRM session manager set on the factory takes precedence; otherwise one is created
            // from the original item, not the rebuilt one.
            val drmSessionManager = this.drmSessionManager ?: mediaSourceDrmHelper.create(mediaItem)

            return ProgressiveMediaSourceWrapper(
                item,
                dataSourceFactory,
                extractorsFactory,
                drmSessionManager,
                loadErrorHandlingPolicy,
                this.continueLoadingCheckIntervalBytes
            )
        }
    }
}
