/*
 * Tracks the downloads of one offline content item and handles its WebVTT thumbnail track;
 * subclasses supply the source uri, the DownloadHelper, track restore and setup. Construction
 * starts a handler thread, registers listeners on the content's download manager and posts
 * DownloadHelper.prepare to that thread. After a successful prepare, stored track states are
 * restored, indexed downloads are replayed, and progress resumes once the manager is initialized.
 * Changes for the source uri or thumbnail url feed task ids to the ProgressTracker, whose callback
 * forwards progress and completion. Callbacks hold the read lock and check released, while release
 * takes the write lock.
 */
package com.bitmovin.player.offline.download

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.datasource.ContextDataSourceFactory
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.download.OfflineStateListener
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineDataHelper
import com.bitmovin.player.offline.OfflineDefaults
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.ThumbnailOfflineOptionEntry
import com.bitmovin.player.offline.options.createThumbnailOptionEntry
import com.bitmovin.player.offline.storage.OfflineStore
import com.bitmovin.player.offline.storage.ThumbnailTrackIdentifier
import com.bitmovin.player.offline.storage.TrackState
import com.bitmovin.player.offline.storage.createStorage
import com.bitmovin.player.util.SourceMimeType
import com.bitmovin.player.util.url.matches
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadCursor
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * downloadFlags is passed, together with the content, to OfflineDataHelper.buildRequestData for
 * each thumbnail request.
 */
internal abstract class ThumbnailDownloadTracker(private val content: OfflineContent,
                                                 userAgent: String,
                                                 context: Context,
                                                 @JvmField protected val downloadFlags: Int) : DownloadTracker {
    /**
     * Stays null until setListener is called and is cleared on release; every notify method does
     * nothing while it is null.
     */
    private var listener: DownloadListener? = null
    final override var isPrepared = false
        private set
    final override var isLoading = false
        private set
    /**
     * Lets notifySuspended and notifyResumed forward only actual transitions, so repeated suspend
     * or resume signals reach the listener once.
     */
    private var suspended = false
    /**
     * Set once under the write lock; each read-locked callback returns early once it is true.
     */
    private var released = false

    private val httpDataSourceFactory = ContextDataSourceFactory(context, userAgent, null)
    /**
     * Reads go through the cache for this content's cache folder, and misses are fetched through
     * the HTTP data source.
     */
    private val cacheDataSourceFactory: DataSource.Factory = CacheDataSourceFactory(
        CacheRegistry.getCache(OfflineContentHelper.getCacheFolder(content)), httpDataSourceFactory)
    /**
     * Both values come from abstract methods called during base construction, so an override runs
     * before the subclass's own field initializers and can't rely on them.
     */
    val sourceUri: Uri = createSourceUri(content.sourceItem)
    protected val downloadHelper: DownloadHelper = createDownloadHelper(cacheDataSourceFactory)
    private val trackStore: OfflineStore = createStorage(OfflineContentHelper.getStorageFolder(content))

    /**
     * Callbacks take the read lock so they can run alongside each other, while release takes the
     * write lock and waits for them to finish.
     */
    private val trackLock = ReentrantReadWriteLock()

    /**
     * State of the thumbnail download. It is changed by applyDownloadState, applyTrackState and
     * resetDownloadState, and reported by getThumbnailEntry.
     */
    @JvmField
    protected var downloadState = OfflineOptionEntryState.NOT_DOWNLOADED
    private val downloadManager: OfflineDownloadManager = DownloadRegistry
        .getDownloadManager(content, context, userAgent)

    /**
     * Progress is refreshed every 1000 ms while the tracker runs.
     */
    protected val progressTracker: ProgressTracker = createProgressTracker(downloadManager, 1000L)

    private val trackStateThread = HandlerThread("trackStateIOHandler")
    /**
     * Assigned in init only after trackStateThread has started, since the handler needs the
     * thread's looper.
     */
    private val handler: Handler

    private val stateListener = object: OfflineStateListener {
        override fun onSuspended() {
            notifySuspended()
        }

        override fun onResumed() {
            notifyResumed()
        }

        override fun onError(code: Int, message: String?) {
            notifyError(code, message)
        }
    }

    private val downloadListener = object: DownloadManager.Listener {
        override fun onInitialized(downloadManager: DownloadManager) {
            onInitialized()
        }

        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {
            onDownloadChanged(download)
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            onDownloadRemoved(download)
        }
    }

    /**
     * Progress of 100 or more reports completion, then stops and clears the tracker.
     */
    private val progressListener = { progress: Float ->
        notifyProgress(progress)

        if (progress >= 100.0f) {
            // Completion is reported after the final progress value, then the tracker is stopped
            // and cleared.
            notifyCompleted()
            progressTracker.stopAndClear()
        }
    }

    private val prepareCallback = object: DownloadHelper.Callback {
        override fun onPrepared(helper: DownloadHelper) {
            onPrepared()
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            onPrepareFailed()
        }
    }

    /**
     * The thread starts before the handler is built and before anything is posted to it.
     */
    init {
        trackStateThread.start()
        handler = DownloadUtils.createHandler(trackStateThread)
        downloadManager.addOfflineStateListener(stateListener)
        downloadManager.addListener(downloadListener)
        progressTracker.progressCallback = progressListener

        // Prepare runs on the background thread, so the constructor returns without waiting; its
        // outcome arrives through prepareCallback.
        handler.post {
            downloadHelper.prepare(prepareCallback)
        }

        initialize()
    }

    protected abstract fun createSourceUri(sourceItem: SourceItem?): Uri
    protected abstract fun createDownloadHelper(
        cacheDataSourceFactory: DataSource.Factory?
    ): DownloadHelper

    protected abstract fun restoreTrackStates(trackStates: Array<TrackState?>)
    protected abstract fun initialize()

    private fun loadTrackStates() {
        var trackStates: Array<TrackState?>

        try {
            trackStates = trackStore.load(*OfflineDefaults.trackKeyDeserializers)
        } catch (e: IOException) {
            // A store that can't be read reports 4001 with the store's file path and skips
            // restoreTrackStates.
            notifyError(4001, trackStore.file.absolutePath)
            return
        }

        restoreTrackStates(trackStates)
    }

    private fun restoreDownloads() {
        val downloads: DownloadCursor
        try {
            downloads = downloadManager.downloadIndex.getDownloads()
        } catch (e: IOException) {
            // errors are only printed
            e.printStackTrace()
            // An unreadable index ends the replay, but onPrepared still marks the tracker
            // prepared.
            return
        }
        try {
            // Each stored download goes through the same listener path as a live change, so the
            // uri filter and state handling apply to it too; use closes the cursor afterwards.
            downloads.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        downloadListener.onDownloadChanged(downloadManager.manager, cursor.download, null)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: IOException) {
            // errors are only printed
            e.printStackTrace()
        }
    }

    private fun scheduleResume() {
        handler.post {
            // Progress is refreshed only when something has already progressed; a value of 0
            // reports nothing.
            if (progressTracker.computeProgress() > 0.0) {
                updateProgress()
            }
        }
    }

    /**
     * Runs under the read lock at the start of a successful prepare, before track states are
     * loaded.
     */
    protected open fun onPrepareStart() {}
    /**
     * A failed prepare leaves isPrepared false and ends the loading.
     */
    private fun onPrepareFailed() {
        trackLock.read {
            if (released) {
                return
            }

            isPrepared = false
            isLoading = false

            notifyError(1020)
        }
    }

    private fun onPrepared() {
        trackLock.read {
            if (released) {
                return
            }

            onPrepareStart()
            // Track states are restored before downloads are replayed. isPrepared turns true only
            // after both, so an onInitialized that arrives in between does not schedule a resume.
            loadTrackStates()
            restoreDownloads()
            isPrepared = true
            isLoading = false

            // If the manager isn't initialized yet, onInitialized schedules the resume later, so
            // the resume follows whichever of the two events comes last.
            if (downloadManager.isInitialized) {
                scheduleResume()
            }
        }
    }

    private fun onInitialized() {
        trackLock.read {
            if (released || isPrepared.not()) {
                return
            }

            scheduleResume()
        }
    }

    fun getThumbnailEntry(): ThumbnailOfflineOptionEntry? {
        // Null when the source has no thumbnail track; otherwise the entry uses the track's id and
        // the current downloadState.
        return content.sourceItem.thumbnailTrack?.let { thumbnailTrack ->
            createThumbnailOptionEntry(thumbnailTrack.id, downloadState)
        }
    }

    protected fun resetDownloadState(): Boolean {
        val oldState = downloadState

        downloadState = OfflineOptionEntryState.NOT_DOWNLOADED

        // True only on a change: DOWNLOADED becomes NOT_DOWNLOADED and returns true, while
        // NOT_DOWNLOADED stays the same and returns false.
        return oldState != downloadState
    }

    open fun updateProgress() {
        progressTracker.updateProgress()
    }

    protected fun notifyCompleted() {
        listener?.onCompleted()
    }

    protected fun notifyStopped() {
        listener?.onStopped()
    }

    protected fun notifyResumed() {
        // A resume with no prior suspend is dropped.
        if (suspended.not()) {
            return
        }

        suspended = false
        listener?.onResumed()
    }

    protected fun notifySuspended() {
        if (suspended) {
            // already suspended
            return
        }

        suspended = true
        listener?.onSuspended()
    }

    /**
     * Listeners are detached before the tracker is stopped, so no download callback arrives during
     * teardown. Pending handler messages are removed before the thread quits, so a queued prepare
     * or resume never runs. A second call returns early.
     */
    override fun release() {
        trackLock.write {
            if (released) {
                return
            }

            released = true
            listener = null
            downloadManager.removeListener(downloadListener)
            downloadManager.removeOfflineStateListener(stateListener)
            progressTracker.progressCallback = null
            progressTracker.stopAndClear()
            progressTracker.quitThread()
            handler.removeCallbacksAndMessages(null)
            // Posted after the queue is cleared, so it runs on the handler thread as the last
            // message. quitSafely lets already-due messages like this one run before the looper
            // stops.
            handler.post { downloadHelper.release() }
            trackStateThread.quitSafely()
        }
    }

    private fun onDownloadChanged(download: Download) {
        trackLock.read {
            if (released) {
                return
            }

            // ignore all downloads that match neither the source uri nor the thumbnail track
            if (download.request.uri != sourceUri) {
                // A download with a different uri counts only if it is WebVTT and its uri matches
                // the source's thumbnail url.
                if (download.request.mimeType != SourceMimeType.WebVtt.mimeType) return
                content.sourceItem.thumbnailTrack?.url?.also {
                    if (it.matches(download.request.uri.toString())) {
                        updateDownloadState(download)
                    }
                }
            } else updateDownloadState(download)
        }
    }

    /**
     * Queued, downloading and removing downloads are all tracked. The tracker then keeps running
     * while any tracked download is active. Otherwise it stops and refreshes progress once more.
     */
    protected open fun updateDownloadState(download: Download) {
        when (download.state) {
            // Each tracked download is added as a task under its request id.
            Download.STATE_DOWNLOADING, Download.STATE_QUEUED -> progressTracker.addTask(download.request.id)
            Download.STATE_REMOVING -> progressTracker.addTask(download.request.id)
            Download.STATE_FAILED -> {
                // Failure reason 1001 reports error 2201, and any other reason reports 2202;
                // neither adds a task.
                if (download.failureReason == 1001) {
                    notifyError(2201)
                } else {
                    notifyError(2202)
                }
            }
            // Stopped downloads add no task but still reach the active check below.
            Download.STATE_STOPPED -> {/* do nothing */ }
            else -> {}
        }

        if (progressTracker.hasActiveTrackedDownloads()) {
            progressTracker.start()
        } else {
            progressTracker.stop()
            progressTracker.updateProgress()
        }
    }

    private fun onDownloadRemoved(download: Download) {
        trackLock.read {
            if (released) {
                return
            }

            // ignore all downloads that match neither the source uri nor the thumbnail track
            if (download.request.uri != sourceUri) {
                if (download.request.mimeType != SourceMimeType.WebVtt.mimeType) return
                content.sourceItem.thumbnailTrack?.url?.also {
                    if (it.matches(download.request.uri.toString())) {
                        removeDownload(download)
                    }
                }
            } else removeDownload(download)
        }
    }

    /**
     * Unlike updateDownloadState, removal stops the tracker without refreshing progress.
     */
    protected open fun removeDownload(download: Download) {
        progressTracker.removeTask(download.request.id)
        if (progressTracker.hasActiveTrackedDownloads().not()) {
            progressTracker.stop()
        }
    }

    override fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    protected fun getOfflineContent(): OfflineContent {
        return content
    }

    protected fun notifyError(code: Int, vararg args: String?) {
        listener?.onError(code, *args)
    }

    protected fun notifyProgress(progress: Float) {
        listener?.onProgress(progress)
    }

    override fun createDownloadRequests(offlineContentOptions: OfflineContentOptions): List<DownloadRequest> {
        val options = offlineContentOptions.thumbnailOption
        val thumbnailTrack = content.sourceItem.thumbnailTrack
        // Nothing is requested unless both a thumbnail option and a thumbnail track exist, and
        // then only for the DOWNLOAD action.
        return if (options == null || thumbnailTrack == null) {
            emptyList()
        } else {
            val data = OfflineDataHelper.buildRequestData(content, downloadFlags)
            when (options.action) {
                OfflineOptionEntryAction.DOWNLOAD -> {
                    // The id is "thumb" after the content id, so content id X gives "Xthumb". The
                    // WebVTT mime type lets onDownloadChanged admit the download when its uri
                    // differs from sourceUri, and gives it progress weight 1.
                    val request = DownloadRequest.Builder(getPrefixedId("thumb"), Uri.parse(thumbnailTrack.url))
                        .setMimeType(SourceMimeType.WebVtt.mimeType).setData(data).build()
                    listOf(request)
                }
                null -> emptyList()
                else -> emptyList()
            }
        }
    }

    protected fun applyDownloadState(download: Download): Boolean {
        val oldState = downloadState

        // resolveState keeps FAILED while the download is only re-queued; the method returns
        // whether the state changed.
        downloadState = DownloadUtils.resolveState(downloadState, download.state)

        return oldState != downloadState
    }

    protected fun applyTrackState(trackState: TrackState): Boolean {
        trackState.trackIdentifier.let {
            if (it is ThumbnailTrackIdentifier) {
                // Any thumbnail identifier overwrites the state and returns true even if the state
                // is unchanged; other identifiers return false and leave the state untouched.
                downloadState = DownloadUtils.stateFromCode(trackState.state)

                return true
            }
        }

        return false
    }

    override fun getDeleteKeys(offlineContentOptions: OfflineContentOptions): List<String> {
        val options = offlineContentOptions.thumbnailOption
        val thumbnailTrack = content.sourceItem.thumbnailTrack
        return if (options == null || thumbnailTrack == null) {
            emptyList()
        } else when (options.action) {
            OfflineOptionEntryAction.DELETE -> {
                // The same content-prefixed id as the download request.
                listOf(getPrefixedId("thumb"))
            }
            null -> emptyList()
            else -> emptyList()
        }
    }

    protected fun getStreamKeyId(streamKey: StreamKey): String {
        // Same id as DownloadUtils.getStreamKeyId: StreamKey(0, 1, 2) for content id X gives
        // "X0:1:2".
        return getPrefixedId(DownloadUtils.toStreamKeyId(streamKey))
    }

    private fun getPrefixedId(id: String): String {
        return DownloadUtils.getPrefixedId(id, content)
    }
}
