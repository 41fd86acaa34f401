/*
 * Keeps one OfflineDownloadManager per absolute content folder and applies queries, listener
 * changes and commands to all of them while holding the lock on the manager map. It also serves
 * every manager as its requirements provider and watcher factory. One shared
 * PausableRequirementsWatcher reports to RequirementsDispatcher, which passes state changes on to
 * the registered requirement listeners and then to the download service. Managers are built on
 * first use in getDownloadManager and share one segment thread pool. updateRequirements refreshes
 * the pool size and each manager's parallel-download limit from the offline configuration.
 * Listeners added here are kept in globalListeners, so managers created later receive them too.
 */
package com.bitmovin.player.offline.download

import android.content.Context
import com.bitmovin.player.exoplayer.database.DatabaseHelper
import com.bitmovin.player.datasource.UserAgentHttpDataSourceFactory
import com.bitmovin.player.download.CachingDownloaderFactory
import com.bitmovin.player.download.DownloadManagerFactory
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.download.SqlDownloadIndex
import com.bitmovin.player.cache.RequirementsProvider
import com.bitmovin.player.cache.RequirementsWatcherFactory
import com.bitmovin.player.media.scheduler.PausableRequirementsWatcher
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineContentManager
import com.bitmovin.player.offline.service.BitmovinDownloadService
import com.bitmovin.player.offline.service.DownloadServiceHandler
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object DownloadRegistry : RequirementsProvider, DownloadManager.Listener, RequirementsWatcherFactory {

    /**
     * Gets requirement state changes after the registered listeners, and is skipped while null.
     */
    var downloadService: DownloadServiceHandler? = null
    /**
     * Returned by isActive for RequirementsProvider and changed only through setActive.
     */
    private var active: Boolean = false

    /**
     * Keyed by absolute folder, so the relative and absolute forms of one folder map to one
     * manager. The map also serves as the lock for most operations that span all managers.
     */
    private val managersByFolder = HashMap<File, OfflineDownloadManager>()
    /**
     * Listeners to attach to every manager, including managers created later. The registry itself
     * is added in init.
     */
    private val globalListeners = HashSet<DownloadManager.Listener>()
    /**
     * Guards requirementsListeners and requirementsWatcher.
     */
    private val requirementsLock = ReentrantLock()
    private val requirementsListeners = HashSet<RequirementsWatcher.Listener>()
    private val requirementsDispatcher = RequirementsDispatcher
    /**
     * Shared by all managers and null until createRequirementsWatcher or updateRequirements first
     * sets it.
     */
    private var requirementsWatcher: PausableRequirementsWatcher? = null

    /**
     * Sums completedTaskWeight over all managers, for example 2 and 3 give 5.
     */
    val totalCompletedTaskWeight: Int
        get() {
            return synchronized(managersByFolder) {
                managersByFolder.map {
                    it.value.completedTaskWeight
                }.sum()
            }
        }

    /**
     * Copies every manager's current downloads into one new list while holding the map lock.
     */
    val currentDownloads: List<Download>
        get() {
            return synchronized(managersByFolder) {
                val downloads = ArrayList<Download>()
                for (manager in managersByFolder) {
                    downloads.addAll(manager.value.currentDownloads)
                }
                return@synchronized downloads
            }
        }

    val hasCurrentDownloads: Boolean
        get() {
            return synchronized(managersByFolder) {
                managersByFolder.any {
                    it.value.currentDownloads.isNotEmpty()
                }
            }
        }

    /**
     * With no managers this is true, because all on an empty map returns true.
     */
    val isIdle: Boolean
        get() {
            return synchronized(managersByFolder) {
                managersByFolder.all {
                    it.value.isIdle
                }
            }
        }

    /**
     * With no managers this is false.
     */
    val isWaitingForRequirements: Boolean
        get() {
            return synchronized(managersByFolder) {
                managersByFolder.any {
                    it.value.isWaitingForRequirements
                }
            }
        }

    /**
     * The pool size is read from the configuration when the object is first initialized. Core and
     * maximum size are equal, so up to that many segment downloads run at once and the rest wait
     * in the unbounded deque. The 5 second keep-alive affects only threads above the core size.
     * updateRequirements resizes the pool later.
     */
    private val segmentExecutor: ThreadPoolExecutor =
        run {
            val maxSegmentDownloads = OfflineContentManager.getOfflineConfiguration().maxSimultaneousSegmentDownloads
            ThreadPoolExecutor(
                maxSegmentDownloads,
                maxSegmentDownloads,
                5L,
                TimeUnit.SECONDS,
                LinkedBlockingDeque()
            )
        }

    /**
     * Makes the registry a listener of every manager, and hands it to OfflineDownloadManager as
     * the requirements provider and watcher factory.
     */
    init {
        globalListeners.add(this)
        OfflineDownloadManager.setRequirementsProvider(this)
        OfflineDownloadManager.setRequirementsWatcherFactory(this)
    }

    fun stopAll() {
        synchronized(managersByFolder) {
            for (manager in managersByFolder) {
                manager.value.requestSyncTasks()
            }
        }
    }

    fun resetAll() {
        synchronized(managersByFolder) {
            for (manager in managersByFolder) {
                manager.value.resetState()
            }
        }
    }

    /** Tells the managers that hold downloads, or are still taking them in, of an error of the download service. */
    fun notifyError(code: Int, message: String?) {
        synchronized(managersByFolder) {
            for (manager in managersByFolder) {
                // A manager that is idle and has no current downloads is skipped.
                if (manager.value.currentDownloads.isNotEmpty() || !manager.value.isIdle) manager.value.notifyListenersError(code, message)
            }
        }
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    /**
     * The listener is added to globalListeners under the same map lock that createManager runs
     * inside, so a manager created at the same moment cannot miss it.
     */
    fun addListener(downloadManagerListener: DownloadManager.Listener) {
        synchronized(managersByFolder) {
            globalListeners.add(downloadManagerListener)
            for (manager in managersByFolder) {
                manager.value.addListener(downloadManagerListener)
            }
        }
    }

    /**
     * Mirrors addListener: the listener is dropped from future managers and from every existing
     * one.
     */
    fun removeListener(downloadManagerListener: DownloadManager.Listener) {
        synchronized(managersByFolder) {
            globalListeners.remove(downloadManagerListener)

            for (manager in managersByFolder) {
                manager.value.removeListener(downloadManagerListener)
            }
        }
    }

    // Returns the manager for the content's folder, creating it on first use
    fun getDownloadManager(offlineContent: OfflineContent, context: Context, userAgent: String): OfflineDownloadManager {
        // The folder is resolved outside the lock. The check and the creation happen inside it, so
        // two callers asking for one folder get the same manager.
        val folder = getAbsoluteFolder(offlineContent)
        return synchronized(managersByFolder) {
            if (!managersByFolder.containsKey(folder)) {
                createManager(offlineContent, context.applicationContext, userAgent)
            }
            managersByFolder[folder]!!
        }
    }

    /**
     * Called only from getDownloadManager inside the map lock, and that lock covers the direct
     * write to managersByFolder below. The cache comes from the content's cache folder, while the
     * index lives in the content folder.
     */
    private fun createManager(content: OfflineContent, context: Context, userAgent: String) {
        val databaseHelper = DatabaseHelper(context)

        val cacheFolder = OfflineContentHelper.getCacheFolder(content)
        val cache = CacheRegistry.getCache(cacheFolder)

        val dataSourceFactory = UserAgentHttpDataSourceFactory(userAgent, null)
        val sqlDownloadIndex = SqlDownloadIndex(databaseHelper, OfflineContentHelper.getFolder(content))

        // Requests in the content's action file are moved into the SQL index, with ids from
        // DownloadIdResolver, before the manager is built on that index.
        ActionFileUpgradeUtil.upgradeAndDelete(
            OfflineContentHelper.getActionFile(content), DownloadIdResolver(content), sqlDownloadIndex, true, false
        )
        val downloadManager =
            DownloadManagerFactory.createDownloadManager(
                context,
                sqlDownloadIndex,
                CachingDownloaderFactory(content, cache, dataSourceFactory, segmentExecutor),
                OfflineContentHelper.getDownloadStateFile(content),
                OfflineContentHelper.getCompletedTaskCountFile(content),
                OfflineContentHelper.getCompletedTaskWeightFile(content)
            )

        // The key must match getAbsoluteFolder as used in the lookup, or the non-null assertion in
        // getDownloadManager fails.
        downloadManager.setMaxParallelDownloads(OfflineContentManager.getOfflineConfiguration().maxSimultaneousDownloads)
        managersByFolder[getAbsoluteFolder(content)] = downloadManager

        // Each global listener, including the registry, is attached to the new manager.
        synchronized(globalListeners) {
            for (listener in globalListeners) {
                downloadManager.addListener(listener)
            }
        }
    }

    /**
     * Falls back to the download service defaults until a watcher exists.
     */
    override fun getRequirements(): Requirements {
        return requirementsWatcher?.requirements ?: BitmovinDownloadService.DEFAULT_REQUIREMENTS
    }

    private fun getAbsoluteFolder(content: OfflineContent): File {
        return File(OfflineContentHelper.getFolder(content)).absoluteFile
    }

    override fun isActive(): Boolean {
        return active
    }

    /**
     * Builds the id from the request's first stream key, or from StreamKey(0, 0, 0) when the
     * request has no stream keys.
     */
    private class DownloadIdResolver(private val content: OfflineContent) : ActionFileUpgradeUtil.DownloadIdProvider {
        override fun getId(request: DownloadRequest): String {
            val streamKey = request.streamKeys.firstOrNull() ?: StreamKey(0, 0, 0)
            return DownloadUtils.getStreamKeyId(streamKey, content)
        }
    }

    /**
     * The listener of every caller is recorded, but only the first call creates the watcher, so
     * all managers share it. On that first call getRequirements still returns the service
     * defaults.
     */
    override fun createRequirementsWatcher(
        context: Context,
        requirementsWatcherListener: RequirementsWatcher.Listener
    ): PausableRequirementsWatcher {
        requirementsLock.withLock {
            requirementsListeners.add(requirementsWatcherListener)
            requirementsWatcher = requirementsWatcher ?: PausableRequirementsWatcher(
                context,
                requirementsDispatcher,
                getRequirements()
            )
            return requirementsWatcher!!
        }
    }

    /**
     * The shared watcher is replaced only when the requirements differ. The old watcher is
     * stopped, and every manager is told to start its requirements watcher. Listeners keep their
     * events because the new watcher reports to the same dispatcher. The parallel-download limit
     * and the segment pool size are reapplied whether or not the requirements changed.
     */
    override fun updateRequirements(requirements: Requirements, context: Context) {
        requirementsLock.withLock {
            if (requirements != requirementsWatcher?.requirements) {
                requirementsWatcher?.stop()
                requirementsWatcher = PausableRequirementsWatcher(
                    context.applicationContext,
                    requirementsDispatcher,
                    requirements
                )

                synchronized(managersByFolder) {
                    for (manager in managersByFolder) {
                        manager.value.startRequirementsWatcher()
                    }
                }
            }

            synchronized(managersByFolder) {
                for (manager in managersByFolder) {
                    manager.value.setMaxParallelDownloads(OfflineContentManager.getOfflineConfiguration().maxSimultaneousDownloads)
                }
            }

            // update the thread pool with the configured amount of max simultaneous segment downloads
            val maxSegmentDownloads = OfflineContentManager.getOfflineConfiguration().maxSimultaneousSegmentDownloads
            // The core size may not pass the maximum, so a lower count lowers the core size first.
            segmentExecutor.corePoolSize = minOf(maxSegmentDownloads, segmentExecutor.corePoolSize)
            // For example, going from 4 to 2 sets core 2, max 2, core 2, and going from 2 to 4
            // keeps core 2, sets max 4, then sets core 4.
            segmentExecutor.maximumPoolSize = maxSegmentDownloads
            segmentExecutor.corePoolSize = maxSegmentDownloads
        }
    }

    /**
     * The registry's own download callbacks do nothing.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
    }

    override fun onIdle(downloadManager: DownloadManager) {
    }

    /**
     * Copies the listeners under requirementsLock and calls them after releasing it, so the set
     * can change during dispatch. The download service is told last.
     */
    private object RequirementsDispatcher : RequirementsWatcher.Listener {
        override fun onRequirementsStateChanged(requirementsWatcher: RequirementsWatcher, notMetRequirements: Int) {
            for (listener in requirementsLock.withLock { requirementsListeners.toList() }) {
                listener.onRequirementsStateChanged(requirementsWatcher, notMetRequirements)
            }

            downloadService?.onRequirementsStateChanged(requirementsWatcher, notMetRequirements)
        }
    }
}
