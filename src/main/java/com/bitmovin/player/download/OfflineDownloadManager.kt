package com.bitmovin.player.download

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.bitmovin.player.core.util.ExceptionUtil
import com.bitmovin.player.cache.DownloadStore
import com.bitmovin.player.cache.RequirementsProvider
import com.bitmovin.player.cache.RequirementsWatcherFactory
import com.bitmovin.player.offline.download.progressWeight
import com.bitmovin.player.offline.storage.OfflineState
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import com.google.android.exoplayer2.util.Log
import java.io.File
import java.io.IOException

/**
 * A class that requires a valid downloader license to perform downloads.
 */
internal open class OfflineDownloadManager(
    context: Context,
    downloadIndex: WritableDownloadIndex,
    downloaderFactory: DownloaderFactory,
    downloadStateFile: File,
    completedTaskCountFile: File,
    completedTaskWeightFile: File,
) : DownloadManager(context, downloadIndex, downloaderFactory), DownloadManager.Listener {
    /**
     * Hash set: adding a listener twice returns false and it is notified once; removing an absent
     * one returns false.
     */
    private var stateListeners: MutableSet<OfflineStateListener> = hashSetOf()
    private val stateStore = DownloadStore(downloadStateFile, completedTaskCountFile, completedTaskWeightFile)
    /**
     * Marks a pause or resume that was requested but not yet persisted. onIdle clears PAUSED and
     * onDownloadChanged clears RESUMED once the change takes effect.
     */
    private var state: OfflineDownloadState = OfflineDownloadState.NONE

    /**
     * The completed task count
     */
    open val completedTaskCount: Int
        get() = stateStore.completedTaskCount

    open val completedTaskWeight: Int
        get() = stateStore.completedTaskWeight

    companion object {
        private const val MSG_SYNC_TASKS = 1001
        private const val MSG_DOWNLOAD_UPDATE = 2
        private const val FAILURE_REASON_CUSTOM_ERROR = 1001
        private const val TAG = "PlayerSdk"

        internal lateinit var bitmovinLicenseProvider: RequirementsProvider
        internal lateinit var bitmovinRequirementsProvider: RequirementsWatcherFactory
    }

    /**
     * Restores the persisted pause across restarts, so suspended downloads do not start just
     * because a new manager was built.
     */
    init {
        if (stateStore.state == OfflineState.SUSPENDED) {
            pauseDownloads()
        } else {
            resumeDownloads()
        }

        // Registers itself so that onIdle and onDownloadChanged can persist the pending state and
        // the completed counters.
        addListener(this)
    }

    private fun notifyListenersSuspended() {
        for (offlineListener in stateListeners) {
            offlineListener.onSuspended()
        }
    }

    private fun notifyListenersResumed() {
        for (offlineListener in stateListeners) {
            offlineListener.onResumed()
        }
    }

    /**
     * Requests a sync of the download tasks on the internal thread.
     */
    fun requestSyncTasks() {
        // Counted like the base class's own queued messages, so the manager is not reported idle
        // while the sync is still queued.
        pendingMessages++
        internalHandler.sendEmptyMessage(MSG_SYNC_TASKS)
    }

    override fun createInternalHandler(
        internalThread: HandlerThread,
        downloadIndex: WritableDownloadIndex,
        downloaderFactory: DownloaderFactory,
        mainHandler: Handler,
    ): InternalHandler {
        // Arguments are passed in the order the base InternalHandler constructor takes them; the
        // license provider is the only addition.
        return LicensedInternalHandler(
            internalThread,
            downloadIndex,
            downloaderFactory,
            mainHandler,
            maxParallelDownloads,
            minRetryCount,
            downloadsPaused,
            bitmovinLicenseProvider,
        )
    }

    override fun createRequirementsWatcher(
        context: Context,
        requirementsListener: RequirementsWatcher.Listener,
        requirements: Requirements,
    ): RequirementsWatcher {
        // The requirements argument is not used; the provider decides what the watcher checks.
        return bitmovinRequirementsProvider.createWatcher(context, requirementsListener)
    }

    internal fun loadState() {
        stateStore.reload()
    }

    internal fun startRequirementsWatcher() {
        // Applies the current result at once, instead of waiting for the first change the watcher
        // reports.
        requirementsWatcher = createRequirementsWatcher(context, requirementsListener, requirements)
        val requirementsMet = requirementsWatcher.start()
        onRequirementsStateChanged(requirementsWatcher, requirementsMet)
    }

    override fun getRequirements(): Requirements = bitmovinRequirementsProvider.requirements

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {
        synchronized(state) {
            // The first download change after a resume confirms it: RESUMABLE is persisted and
            // listeners are told only then.
            if (state == OfflineDownloadState.RESUMED) {
                state = OfflineDownloadState.NONE
                stateStore.saveState(OfflineState.RESUMABLE)
                notifyListenersResumed()
            }
        }

        // Only completed downloads count; failed ones add neither to the count nor to the weight.
        if (download.state == Download.STATE_COMPLETED) {
            stateStore.incrementCompletedTasks()
            stateStore.addCompletedWeight(download.progressWeight)
        }
    }

    override fun onIdle(downloadManager: DownloadManager) {
        synchronized(state) {
            // A pause is confirmed only once the manager is idle, so SUSPENDED is not persisted
            // while tasks are still stopping.
            if (state == OfflineDownloadState.PAUSED) {
                state = OfflineDownloadState.NONE
                stateStore.saveState(OfflineState.SUSPENDED)
                notifyListenersSuspended()
            }
        }
    }

    override fun pauseDownloads() {
        synchronized(state) {
            // PAUSED is left unchanged. RESUMED is undone silently: state goes back to NONE with
            // nothing persisted. From NONE it only acts if downloads are not already paused.
            when (state) {
                OfflineDownloadState.NONE ->
                    if (!downloadsPaused) {
                        state = OfflineDownloadState.PAUSED
                        super.pauseDownloads()
                    }
                OfflineDownloadState.RESUMED -> {
                    state = OfflineDownloadState.NONE
                    super.pauseDownloads()
                }
                else -> {}
            }
        }
    }

    override fun resumeDownloads() {
        synchronized(state) {
            // Mirrors pauseDownloads: PAUSED is undone without persisting, and from NONE it only
            // acts if downloads are paused.
            when (state) {
                OfflineDownloadState.NONE ->
                    if (downloadsPaused) {
                        state = OfflineDownloadState.RESUMED
                        super.resumeDownloads()
                    }
                OfflineDownloadState.PAUSED -> {
                    state = OfflineDownloadState.NONE
                    super.resumeDownloads()
                }
                else -> {}
            }
        }
    }

    override fun setRequirements(requirements: Requirements) {
        // Stored through the provider rather than applied here; getRequirements reads them back
        // from the same provider.
        bitmovinRequirementsProvider.saveRequirements(requirements, context)
    }

    open fun removeOfflineStateListener(offlineStateListener: OfflineStateListener): Boolean =
        stateListeners.remove(offlineStateListener)

    open fun addOfflineStateListener(offlineStateListener: OfflineStateListener): Boolean =
        stateListeners.add(offlineStateListener)

    private class LicensedInternalHandler(
        thread: HandlerThread,
        downloadIndex: WritableDownloadIndex,
        downloaderFactory: DownloaderFactory,
        mainHandler: Handler,
        maxParallelDownloads: Int,
        minRetryCount: Int,
        downloadsPaused: Boolean,
        private val bitmovinLicenseProvider: RequirementsProvider,
    ) : InternalHandler(
        thread,
        downloadIndex,
        downloaderFactory,
        mainHandler,
        maxParallelDownloads,
        minRetryCount,
        downloadsPaused,
    ) {
        // Downloads need a valid license on top of the base conditions, so an unlicensed manager
        // keeps every task stopped.
        override fun canDownloadsRun(): Boolean = bitmovinLicenseProvider.isLicensed && super.canDownloadsRun()

        override fun handleCustomMessage(message: Message) {
            when (message.what) {
                MSG_SYNC_TASKS -> syncTasks()
                else -> super.handleCustomMessage(message)
            }
        }

        override fun onDownloadTaskStopped(download: Download, finalException: Exception?) {
            // Rebuilt as a final record. No exception means completed, otherwise failed, and the
            // end time is the moment the task stopped.
            val updatedDownload = Download(
                download.request,
                if (finalException == null) Download.STATE_COMPLETED else Download.STATE_FAILED,
                download.startTimeMs,
                System.currentTimeMillis(),
                download.contentLength,
                download.stopReason,
                when {
                    finalException == null -> Download.FAILURE_REASON_NONE
                    // Custom errors get their own failure reason, so they can be told apart from
                    // FAILURE_REASON_UNKNOWN.
                    ExceptionUtil.isCausedByPlayerException(finalException) -> FAILURE_REASON_CUSTOM_ERROR
                    else -> Download.FAILURE_REASON_UNKNOWN
                },
                download.progress,
            )
            // Dropped from the in-memory list first, so the list sent with the update no longer
            // holds the finished download.
            downloads.remove(getDownloadIndex(updatedDownload.request.id))
            try {
                downloadIndex.putDownload(updatedDownload)
            } catch (e: IOException) {
                // A failed index write is only logged; listeners are still notified of the new
                // state.
                Log.e(TAG, "Failed to update index.", e)
            }

            // false marks this as a state change, not a removal; the list is copied so later
            // changes on this thread do not alter it.
            val downloadUpdate = DownloadUpdate(updatedDownload, false, ArrayList(downloads), finalException)
            mainHandler.obtainMessage(MSG_DOWNLOAD_UPDATE, downloadUpdate).sendToTarget()
        }
    }
}
