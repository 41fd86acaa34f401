/*
 * Drives an ExoPlayer DownloadManager so that downloads run only while a licence provider reports
 * itself active and the caller has not paused them. A pause or resume request first marks a
 * pending transition; the wrapped manager's callbacks settle it. onIdle settles a pause by
 * persisting SUSPENDED and notifying suspended, and the next onDownloadChanged settles a resume by
 * persisting RESUMABLE and notifying resumed. The store also adds up the count and weight of
 * completed downloads. The companion's provider must be set before any instance is built, because
 * the init block reads it.
 */
package com.bitmovin.player.download

import android.content.Context
import com.bitmovin.player.cache.DownloadStore
import com.bitmovin.player.cache.RequirementsProvider
import com.bitmovin.player.cache.RequirementsWatcherFactory
import com.bitmovin.player.offline.download.progressWeight
import com.bitmovin.player.offline.storage.OfflineState
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import com.google.android.exoplayer2.scheduler.Requirements
import java.io.File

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
) : DownloadManager.Listener {
    /**
     * ExoPlayer's DownloadManager is final, so this class drives one instead of extending it.
     */
    val manager = DownloadManager(context, downloadIndex, downloaderFactory)
    /**
     * Holds the application context of the one passed in; only setRequirements uses it.
     */
    private val context: Context = context.applicationContext
    /**
     * Paused by the caller, apart from the licence gate.
     */
    private var downloadsPaused = true
    /**
     * A set, so registering the same listener twice keeps one entry, and add and remove report
     * whether the set changed.
     */
    private var stateListeners: MutableSet<OfflineStateListener> = hashSetOf()
    private val stateStore = DownloadStore(completedTaskCountFile, completedTaskWeightFile, downloadStateFile)
    /**
     * Marks a pending transition: PAUSED from a pause request until onIdle, RESUMED from a resume
     * request until the next onDownloadChanged, and NONE otherwise.
     */
    private var state: OfflineDownloadState = OfflineDownloadState.NONE

    /**
     * The completed task count
     */
    open val completedTaskCount: Int
        get() = stateStore.getCompletedTaskCount()

    /**
     * The summed progressWeight of every completed download the store has counted.
     */
    open val completedTaskWeight: Int
        get() = stateStore.getCompletedTaskWeight()

    companion object {
        // Must be set through setRequirementsProvider before construction; init reads requirements
        // and syncTasks calls isActive, and an unset lateinit property throws on access.
        internal lateinit var bitmovinLicenseProvider: RequirementsProvider
        // Read only by setRequirements, so it must be set before that call.
        internal lateinit var requirementsWatcherFactory: RequirementsWatcherFactory

        fun setRequirementsProvider(provider: RequirementsProvider) {
            bitmovinLicenseProvider = provider
        }

        fun setRequirementsWatcherFactory(factory: RequirementsWatcherFactory) {
            requirementsWatcherFactory = factory
        }
    }

    /**
     * downloadsPaused starts true and state starts NONE, so the resume branch moves state to
     * RESUMED and syncs the tasks, while the suspended branch finds nothing to change.
     */
    init {
        manager.requirements = requirements
        if (stateStore.getState() == OfflineState.SUSPENDED) {
            pauseDownloads()
        } else {
            resumeDownloads()
        }

        // Registers this object on its own manager, so the callbacks below can settle the
        // transition started above.
        addListener(this)
    }

    val currentDownloads: List<Download> get() = manager.currentDownloads
    val isIdle: Boolean get() = manager.isIdle
    val isInitialized: Boolean get() = manager.isInitialized
    val isWaitingForRequirements: Boolean get() = manager.isWaitingForRequirements
    val downloadIndex: DownloadIndex get() = manager.downloadIndex
    /**
     * These forward to the wrapped manager without consulting the licence or the pause flag.
     */
    fun addListener(listener: DownloadManager.Listener) = manager.addListener(listener)
    fun removeListener(listener: DownloadManager.Listener) = manager.removeListener(listener)
    fun addDownload(request: DownloadRequest) = manager.addDownload(request)
    fun removeDownload(id: String) = manager.removeDownload(id)
    fun setMaxParallelDownloads(maxParallelDownloads: Int) = manager.setMaxParallelDownloads(maxParallelDownloads)
    fun release() = manager.release()

    /**
     * Downloads run only while neither the caller nor the licence gate holds them.
     */
    private fun setPaused(paused: Boolean) {
        downloadsPaused = paused
        syncTasks()
    }

    /**
     * Example: provider active and not paused resumes the tasks; an inactive provider or a caller
     * pause, alone or together, pauses them.
     */
    private fun syncTasks() {
        if (bitmovinLicenseProvider.isActive() && !downloadsPaused) manager.resumeDownloads() else manager.pauseDownloads()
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
     * Unlike the suspended and resumed notices, this one changes no state and persists nothing.
     */
    fun notifyListenersError(code: Int, message: String?) {
        for (offlineListener in stateListeners) {
            offlineListener.onError(code, message)
        }
    }

    /**
     * Applies the licence gate and the caller's pause to the download tasks.
     */
    fun requestSyncTasks() {
        // Leaves state and downloadsPaused untouched, so only a change in the provider's isActive
        // can alter the outcome.
        syncTasks()
    }

    internal fun resetState() {
        // The in-memory state and pause flag stay as they are.
        stateStore.reload()
    }

    internal fun startRequirementsWatcher() {
        // The base manager watches the requirements itself; it gets the provider's current ones.
        manager.requirements = requirements
    }

    /**
     * Read afresh from the provider on each access.
     */
    val requirements: Requirements get() = bitmovinLicenseProvider.getRequirements()

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {
        // Locks on this, like pauseDownloads and resumeDownloads, so a request cannot interleave
        // with settling the transition.
        synchronized(this) {
            if (state == OfflineDownloadState.RESUMED) {
                state = OfflineDownloadState.NONE
                stateStore.saveState(OfflineState.RESUMABLE)
                notifyListenersResumed()
            }
        }

        // Each completion event adds one to the count and its progressWeight to the weight; two
        // completions weighing 3 and 5 give a count of 2 and a weight of 8.
        if (download.state == Download.STATE_COMPLETED) {
            stateStore.incrementCompletedTasks()
            stateStore.addCompletedWeight(download.progressWeight())
        }
    }

    override fun onIdle(downloadManager: DownloadManager) {
        synchronized(this) {
            // A pause counts as done only once the manager is idle; only then is SUSPENDED
            // persisted and listeners told.
            if (state == OfflineDownloadState.PAUSED) {
                state = OfflineDownloadState.NONE
                stateStore.saveState(OfflineState.SUSPENDED)
                notifyListenersSuspended()
            }
        }
    }

    fun pauseDownloads() {
        synchronized(this) {
            when (state) {
                // A running NONE state becomes a pending pause; a pending resume is cancelled back
                // to NONE without persisting or notifying; an already pending pause is left alone.
                OfflineDownloadState.NONE ->
                    if (!downloadsPaused) {
                        state = OfflineDownloadState.PAUSED
                        setPaused(true)
                    }
                OfflineDownloadState.RESUMED -> {
                    state = OfflineDownloadState.NONE
                    setPaused(true)
                }
                else -> {}
            }
        }
    }

    fun resumeDownloads() {
        synchronized(this) {
            when (state) {
                // Mirrors pauseDownloads: a paused NONE state becomes a pending resume, a pending
                // pause is cancelled to NONE, and a pending resume is left alone.
                OfflineDownloadState.NONE ->
                    if (downloadsPaused) {
                        state = OfflineDownloadState.RESUMED
                        setPaused(false)
                    }
                OfflineDownloadState.PAUSED -> {
                    state = OfflineDownloadState.NONE
                    setPaused(false)
                }
                else -> {}
            }
        }
    }

    fun setRequirements(requirements: Requirements) {
        // Goes to the watcher factory only; the wrapped manager picks up new requirements when
        // startRequirementsWatcher copies them from the provider.
        requirementsWatcherFactory.updateRequirements(requirements, context)
    }

    open fun removeOfflineStateListener(offlineStateListener: OfflineStateListener): Boolean =
        stateListeners.remove(offlineStateListener)

    /**
     * Returns false when the listener was already registered.
     */
    open fun addOfflineStateListener(offlineStateListener: OfflineStateListener): Boolean =
        stateListeners.add(offlineStateListener)
}
