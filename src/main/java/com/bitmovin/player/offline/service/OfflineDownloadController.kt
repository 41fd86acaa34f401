/*
 * Drives the download of one offline content. It picks a handler by source type, passes that
 * handler's download requests and delete keys to the content's download manager, saves per-track
 * states to a storage file and starts the foreground download service. Handler events are posted
 * to the main thread, where they save track states or reach the app listener. getOptions polls
 * until the handler is prepared, and process, resume and deleteAll each end by starting the
 * service. release cancels pending main-thread posts and releases the handler.
 */
package com.bitmovin.player.offline.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.DrmLicenseKeyExpiredException
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineContentManagerListener
import com.bitmovin.player.offline.OfflineSourceItem
import com.bitmovin.player.offline.download.CacheRegistry
import com.bitmovin.player.offline.download.DashDownloadHandler
import com.bitmovin.player.offline.download.DownloadListener
import com.bitmovin.player.offline.download.DownloadRegistry
import com.bitmovin.player.offline.download.DownloadTracker
import com.bitmovin.player.offline.download.HlsDownloadHandler
import com.bitmovin.player.offline.download.ProgressiveDownloadHandler
import com.bitmovin.player.offline.download.SmoothDownloadHandler
import com.bitmovin.player.offline.file.fromFile
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntry
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.getStreamKey
import com.bitmovin.player.offline.storage.StreamKeyTrackIdentifier
import com.bitmovin.player.offline.storage.ThumbnailTrackIdentifier
import com.bitmovin.player.offline.storage.TrackState
import com.bitmovin.player.offline.storage.createStorage
import com.bitmovin.player.util.DownloadIntentFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.util.Util
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Drives the download handler of one content and starts the download service for its work. All
 * listener calls arrive on the main thread.
 */
internal class OfflineDownloadController(
    private val content: OfflineContent,
    private val listener: OfflineContentManagerListener,
    context: Context,
    private val downloadService: Class<out BitmovinDownloadService>,
    private val environment: DownloadEnvironment,
    private val remainingLicenseDuration: (ByteArray) -> Long,
    private val scheduler: Executor,
    flags: Int
) {
    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fetched from the registry with the same arguments that the licence manager of this content
     * uses.
     */
    private val downloadManager = DownloadRegistry.getDownloadManager(content, context, environment.userAgent)
    private val trackStore = createStorage(OfflineContentHelper.getStorageFolder(content))
    /**
     * Set when the handler reports an error and never reset; once set, getOptions stops polling.
     */
    private var failed = false

    /**
     * DASH, HLS and Smooth each get their own handler. Any other type falls through to the
     * progressive handler.
     */
    private val handler: DownloadTracker = when (content.sourceItem.type) {
        MediaSourceType.DASH -> DashDownloadHandler(content, environment.userAgent, context, flags)
        MediaSourceType.HLS -> HlsDownloadHandler(content, environment.userAgent, context, flags)
        MediaSourceType.SMOOTH -> SmoothDownloadHandler(content, environment.userAgent, context, flags)
        else -> ProgressiveDownloadHandler(content, environment.userAgent, context, flags)
    }.apply {
        setListener(object : DownloadListener {
            // The options are rebuilt from the handler, so the saved states reflect the finished
            // downloads before the app is told.
            override fun onCompleted() = onMain {
                val options = buildOptions()
                saveTrackStates(options)
                listener.onCompleted(content.sourceItem, options)
            }

            // A stop is not forwarded to the app; only the track states are saved.
            override fun onStopped() = onMain { saveTrackStates(buildOptions()) }
            override fun onResumed() = onMain { listener.onResumed(content.sourceItem) }
            override fun onSuspended() = onMain { listener.onSuspended(content.sourceItem) }
            override fun onProgress(progress: Float) = onMain { listener.onProgress(content.sourceItem, progress) }
            override fun onError(code: Int, vararg args: String?) {
                // The message is built on the calling thread. For code 3 with args "a" and null it
                // reads "Error 3: a: null".
                val message = "Error $code" + args.joinToString("") { ": $it" }
                onMain {
                    failed = true
                    listener.onError(content.sourceItem, code, message)
                }
            }
        })
    }

    /**
     * All listener calls and state saves go through this post, so they run in order on the main
     * thread, whatever thread the handler calls from.
     */
    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The options arrive through the listener once the handler has read the manifest. */
    fun getOptions() {
        onMain {
            when {
                // Re-polls every 100 ms until the handler is prepared. After an error the polling
                // ends without any callback.
                handler.isPrepared -> listener.onOptionsAvailable(content.sourceItem, handler.buildOptions())
                !failed -> mainHandler.postDelayed({ getOptions() }, 100)
            }
        }
    }

    /**
     * Additions are queued before removals. The states are then saved from the entries' actions,
     * and the service is started last so the manager's work can run.
     */
    fun process(options: OfflineContentOptions) {
        handler.createDownloadRequests(options).forEach { downloadManager.addDownload(it) }
        handler.getDeleteKeys(options).forEach { downloadManager.removeDownload(it) }
        saveTrackStates(options)
        startService()
    }

    fun suspend() {
        // Pauses the manager's downloads only; no state is saved and the service is not started.
        downloadManager.pauseDownloads()
    }

    fun resume() {
        downloadManager.resumeDownloads()
        startService()
    }

    fun deleteAll() {
        // Removes every download in the index, then empties the stored track list.
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) downloadManager.removeDownload(cursor.download.request.id)
        }
        trackStore.save(emptyList())
        startService()
    }

    /**
     * The item plays from this content's cache, with its offline licence if it has one.
     */
    @Throws(IOException::class, DrmLicenseKeyExpiredException::class)
    fun getOfflineSourceItem(): OfflineSourceItem? {
        val keySetId = fromFile(OfflineContentHelper.getKeySetIdFile(content)).keySetId
        // A stored licence with no time left, for example a remaining duration of 0, throws.
        // Without a key set ID there is no expiry check and drmId is null.
        if (keySetId != null && remainingLicenseDuration(keySetId) <= 0) {
            throw DrmLicenseKeyExpiredException("The offline licence has expired")
        }
        return OfflineSourceItem.fromSourceItem(content.sourceItem, OfflineContentHelper.getCacheFolder(content)).apply {
            drmId = keySetId
            trackStateFile = trackStore.file
        }
    }

    /**
     * The space counted by the cache in this content's cache folder.
     */
    fun getUsedStorage(): Long = CacheRegistry.getCache(OfflineContentHelper.getCacheFolder(content)).cacheSpace

    fun release() {
        // Dropping the queued posts ends the getOptions polling and any listener calls still
        // pending.
        mainHandler.removeCallbacksAndMessages(null)
        handler.release()
    }

    private fun startService() {
        Util.startForegroundService(context, DownloadIntentFactory.getInstance().createIntent(context, downloadService))
    }

    /**
     * Keeps the tracks that are or are being downloaded, which the licence task reads.
     */
    private fun saveTrackStates(options: OfflineContentOptions) {
        // Video, audio and text entries are keyed by their stream key, and the thumbnail uses the
        // fixed thumbnail identifier. Entries whose state code is null are left out.
        val entries = options.videoOptions + options.audioOptions + options.textOptions
        val states = entries.mapNotNull { entry -> stateCode(entry)?.let { TrackState(StreamKeyTrackIdentifier(entry.getStreamKey()), it) } } +
            listOfNotNull(options.thumbnailOption?.let { entry -> stateCode(entry)?.let { TrackState(ThumbnailTrackIdentifier, it) } })
        try {
            trackStore.save(states)
        } catch (e: IOException) {
            // A failed write is reported as error 4001 with the file path instead of being thrown.
            // This runs on whichever thread called saveTrackStates.
            listener.onError(content.sourceItem, 4001, trackStore.file.absolutePath)
        }
    }

    /**
     * An explicit action takes precedence: DELETE drops the track and DOWNLOAD queues it.
     * Otherwise SUSPENDED is stored as queued, and NOT_DOWNLOADED, DELETING or a null state are
     * dropped.
     */
    private fun stateCode(entry: OfflineOptionEntry): Int? = when {
        entry.action == OfflineOptionEntryAction.DELETE -> null
        entry.action == OfflineOptionEntryAction.DOWNLOAD -> Download.STATE_QUEUED
        else -> when (entry.state) {
            OfflineOptionEntryState.DOWNLOADED -> Download.STATE_COMPLETED
            OfflineOptionEntryState.DOWNLOADING -> Download.STATE_DOWNLOADING
            OfflineOptionEntryState.SUSPENDED -> Download.STATE_QUEUED
            OfflineOptionEntryState.FAILED -> Download.STATE_FAILED
            else -> null
        }
    }
}
