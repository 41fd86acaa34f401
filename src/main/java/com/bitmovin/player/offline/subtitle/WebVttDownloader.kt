/*
 * Downloads one URI with a single read through a cache-backed data source and writes the bytes to
 * a target file. Cancelling only sets a flag, which is checked after the read. Removing deletes
 * both the file and the cached resource.
 */
package com.bitmovin.player.offline.subtitle

import android.net.Uri
import com.google.android.exoplayer2.offline.Downloader
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Downloads a WebVTT file (the thumbnail track) into [target], reading it through the content's cache.
 */
internal class WebVttDownloader(
    private val uri: Uri,
    private val target: File,
    private val cacheDataSourceFactory: CacheDataSource.Factory
) : Downloader {
    private val cancelled = AtomicBoolean()

    override fun download(progressListener: Downloader.ProgressListener?) {
        val dataSource = cacheDataSourceFactory.createDataSourceForDownloading()
        // The data source is closed even when opening or reading throws.
        val length = try {
            dataSource.open(DataSpec(uri))
            Util.readToEnd(dataSource).also { bytes ->
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
            }.size.toLong()
        } finally {
            dataSource.close()
        }
        // The flag is checked only after the file has been written, so a cancelled download still
        // leaves the file behind.
        if (cancelled.get()) throw InterruptedException()
        // Progress is reported once, with the byte count as both the downloaded amount and the
        // total.
        progressListener?.onProgress(length, length, 100f)
    }

    override fun cancel() {
        cancelled.set(true)
    }

    override fun remove() {
        target.delete()
        cacheDataSourceFactory.cache?.removeResource(cacheDataSourceFactory.cacheKeyFactory.buildCacheKey(DataSpec(uri)))
    }
}
