package com.bitmovin.player.offline

import com.bitmovin.player.offline.service.BitmovinDownloadService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide offline state: the configuration, the download service class and the executor
 * that runs licence and option work off the main thread.
 */
internal object OfflineRegistry {
    @Volatile
    var offlineConfiguration = OfflineConfiguration()

    val scheduler: ExecutorService = Executors.newSingleThreadExecutor()

    private var customDownloadServiceClass: Class<out BitmovinDownloadService>? = null

    fun getCustomDownloadServiceClass() = customDownloadServiceClass

    fun setDownloadServiceClass(downloadServiceClass: Class<out BitmovinDownloadService>) {
        customDownloadServiceClass = downloadServiceClass
    }

    fun getDownloadServiceClass(): Class<out BitmovinDownloadService> =
        customDownloadServiceClass ?: BitmovinDownloadService::class.java
}
