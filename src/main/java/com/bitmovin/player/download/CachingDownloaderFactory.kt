package com.bitmovin.player.download

import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.subtitle.WebVttDownloader
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.Downloader
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import java.util.concurrent.Executor

internal class CachingDownloaderFactory(
    private val offlineContent: OfflineContent,
    cache: Cache,
    private val upstreamDataSourceFactory: DataSource.Factory,
    executor: Executor,
    // Kept here too: the base factory's own reference is private.
    private val cacheDataSourceFactory: CacheDataSource.Factory =
        CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstreamDataSourceFactory)
) : DefaultDownloaderFactory(
    cacheDataSourceFactory,
    executor
) {
    /**
     * WebVTT requests get a dedicated downloader that targets this content's thumbnail file. Every
     * other MIME type goes to the default downloaders of the base factory.
     */
    override fun createDownloader(request: DownloadRequest): Downloader =
        if (request.mimeType == SourceMimeType.WebVtt.mimeType) {
            WebVttDownloader(
                request.uri,
                OfflineContentHelper.getThumbnailFile(offlineContent),
                cacheDataSourceFactory
            )
        } else {
            super.createDownloader(request)
        }
}
