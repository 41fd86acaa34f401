/*
 * Handles the Widevine offline licence of one content, whose key set ID is kept in a file. It
 * listens to the content's download manager. When a download other than WebVTT completes and the
 * configuration leaves licences to the SDK, it runs a licence task for that download's stream keys
 * on the executor. Task results reach the app on the main thread, either as error 4000 or as a
 * licence-updated event. Explicit downloads, renewals and releases take the same path. release
 * must be called to detach the download listener.
 */
package com.bitmovin.player.offline.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.DrmLicenseQueryException
import com.bitmovin.player.UnsupportedDrmException
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.offline.DrmLicenseInformation
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineContentManager
import com.bitmovin.player.offline.OfflineContentManagerListener
import com.bitmovin.player.offline.download.DownloadRegistry
import com.bitmovin.player.offline.file.fromFile
import com.bitmovin.player.offline.service.task.OfflineDownloadTask
import com.bitmovin.player.offline.service.task.createOfflineDownloadTask
import com.bitmovin.player.util.CueConverter
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import java.util.concurrent.Executor

/**
 * The Widevine offline licence of one content: download, renew, release and remaining time. Unless the
 * configuration leaves licences to the app, a licence is fetched whenever a track download completes.
 */
internal class OfflineLicenseManager(
    private val content: OfflineContent,
    private val listener: OfflineContentManagerListener,
    context: Context,
    private val environment: DownloadEnvironment,
    private val scheduler: Executor
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val offlineSource = fromFile(OfflineContentHelper.getKeySetIdFile(content))
    /**
     * Read again on each access, so it always reflects the source item's current DRM
     * configuration.
     */
    private val drmConfiguration get() = content.sourceItem.getDrmConfiguration(WidevineConfiguration.UUID)
    private val downloadManager: OfflineDownloadManager =
        DownloadRegistry.getDownloadManager(content, context, environment.userAgent)

    private val taskListener = object : OfflineDownloadTask.Listener {
        override fun onError(contentId: String, exception: Exception) {
            // Every task failure reaches the app as error 4000 with the exception's message.
            mainHandler.post { listener.onError(content.sourceItem, 4000, exception.message) }
        }

        override fun onComplete(contentId: String, updated: Boolean) {
            // A task that leaves the licence unchanged produces no callback.
            if (updated) mainHandler.post { listener.onDrmLicenseUpdated(content.sourceItem) }
        }
    }

    private val downloadListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            // Only completed downloads count, and completed WebVTT downloads are ignored.
            if (download.state != Download.STATE_COMPLETED || download.request.mimeType == SourceMimeType.WebVtt.mimeType) return
            // Nothing runs without a Widevine configuration or when the configuration leaves
            // licences to the app.
            if (drmConfiguration == null ||
                !OfflineContentManager.getOfflineConfiguration().tweaksConfiguration.shouldAutomaticallyHandleDrmLicenses
            ) return
            run(createOfflineDownloadTask(content, environment.userAgent, download.request.streamKeys))
        }
    }

    init {
        // Registered at construction and removed only by release.
        downloadManager.addListener(downloadListener)
    }

    private fun run(task: OfflineDownloadTask) {
        // The listener is set before execution, so no result of the task is missed.
        task.setListener(taskListener)
        scheduler.execute(task)
    }

    /** Remaining licence time of [keySetId], in seconds. */
    fun getRemainingOfflineLicenseDuration(keySetId: ByteArray): Long =
        CueConverter.DrmCallbacks.getLicenseDurations(keySetId, drmConfiguration?.licenseUrl, environment.userAgent)
            ?.first ?: 0L

    fun getRemainingLicenseDuration(): DrmLicenseInformation {
        // A missing configuration and a missing stored licence throw different exception types.
        val configuration = drmConfiguration ?: throw UnsupportedDrmException("The source has no Widevine configuration")
        val keySetId = offlineSource.keySetId ?: throw DrmLicenseQueryException("No offline licence is stored")
        val durations = try {
            CueConverter.DrmCallbacks.getLicenseDurations(keySetId, configuration.licenseUrl, environment.userAgent)
        } catch (e: DrmSession.DrmSessionException) {
            // A DRM session failure is rethrown as a query exception with its cause. A null
            // durations result is a separate query error.
            throw DrmLicenseQueryException(e.message, e)
        } ?: throw DrmLicenseQueryException("The licence durations could not be read")
        return DrmLicenseInformation(durations.first, durations.second)
    }

    /**
     * Fetches a licence for the content, or with [renew] renews the stored one (which is dropped if no
     * track is stored any more).
     */
    fun downloadLicense(renew: Boolean) {
        // With renew false, checkTracks is false, so an empty stored track list does not clear the
        // licence as the default would.
        run(OfflineDownloadTask(content, environment.userAgent, checkTracks = renew))
    }

    fun releaseLicense() {
        // Runs on the executor. Without a stored key or a Widevine configuration it does nothing
        // and reports nothing.
        scheduler.execute {
            try {
                val keySetId = offlineSource.keySetId
                val configuration = drmConfiguration
                if (keySetId != null && configuration != null) {
                    CueConverter.DrmCallbacks.releaseLicense(keySetId, configuration, environment.userAgent)
                    // The key set ID is cleared only after the release call returns, so a release
                    // that throws keeps it.
                    offlineSource.clearKeySetId()
                    // Reuses the task listener, so the app sees the release as a licence update on
                    // the main thread.
                    taskListener.onComplete(content.contentID, true)
                }
            } catch (e: Exception) {
                taskListener.onError(content.contentID, e)
            }
        }
    }

    fun release() {
        downloadManager.removeListener(downloadListener)
    }
}
