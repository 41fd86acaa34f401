/*
 * Builds an OfflineDownloadManager from a context, a writable download index, a downloader factory
 * and the three files for the persisted download state, completed task count and completed task
 * weight, handing each argument on in the same order.
 */
package com.bitmovin.player.download

import android.content.Context
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import java.io.File

internal object DownloadManagerFactory {
    @JvmStatic
    fun createDownloadManager(
        context: Context,
        downloadIndex: WritableDownloadIndex,
        downloaderFactory: DownloaderFactory,
        downloadStateFile: File,
        completedTaskCountFile: File,
        completedTaskWeightFile: File
    ): OfflineDownloadManager {
        return OfflineDownloadManager(
            context, downloadIndex, downloaderFactory, downloadStateFile, completedTaskCountFile, completedTaskWeightFile
        )
    }
}
