/*
 * Reports weighted download progress for a chosen set of task ids of one OfflineDownloadManager.
 * start sets the running flag and calls updateProgress. updateProgress computes on its own handler
 * thread, reposting itself when called from another thread, and reschedules itself every
 * updateIntervalMs while running. stop clears the flag and any pending run. Each result goes to
 * progressCallback on the main looper. Once quitThread ends the handler thread, posted updates no
 * longer run.
 */
package com.bitmovin.player.offline.download

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.util.threading.HandlerUtils
import com.google.android.exoplayer2.offline.Download
import java.util.concurrent.CopyOnWriteArrayList

internal open class ProgressTracker(
    private val downloadManager: OfflineDownloadManager,
    private var updateIntervalMs: Long
) : Runnable {

    open var progressCallback: ((Float) -> Unit)? = null
    private var running: Boolean = false
    private val progressThread: HandlerThread = createHandlerThread("ProgressHandlerThread").apply { start() }
    private val mainHandler: Handler = createHandler(Looper.getMainLooper())
    private val progressHandler: Handler = createHandler(progressThread.looper)
    /**
     * Copy-on-write list filtered by computeProgress and hasActiveTrackedDownloads, while adds and
     * removes also run under the object lock.
     */
    private val trackedTaskIds = CopyOnWriteArrayList<String>()

    @Synchronized
    open fun removeTask(taskId: String) {
        if (!trackedTaskIds.contains(taskId)) {
            return
        }
        trackedTaskIds.remove(taskId)
    }

    /**
     * True when any tracked download is downloading or being removed. Downloads in every other
     * state are ignored.
     */
    open fun hasActiveTrackedDownloads(): Boolean =
        synchronized(this) {
            downloadManager
                .currentDownloads
                .filter { trackedTaskIds.contains(it.request.id) }
                .any { it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_REMOVING }
        }

    @Synchronized
    open fun hasTrackedTasks(): Boolean =
        trackedTaskIds.isNotEmpty()

    @Synchronized
    open fun quitThread() {
        progressThread.quit()
    }

    @Synchronized
    open fun start() {
        running = true
        updateProgress()
    }

    @Synchronized
    open fun stop() {
        running = false
        progressHandler.removeCallbacks(this)
    }

    @Synchronized
    open fun updateProgress() {
        if (Looper.myLooper() != progressThread.looper) {
            progressHandler.post(this)
            return
        }

        val progress = computeProgress()

        notifyProgress(progress.toFloat())

        if (running) {
            // Dropping the pending run before posting leaves at most one update scheduled, even
            // when start calls in again.
            progressHandler.removeCallbacks(this)
            progressHandler.postDelayed(
                this,
                updateIntervalMs
            )
        }
    }

    override fun run() {
        updateProgress()
    }

    @Synchronized
    open fun addTask(taskId: String) {
        if (trackedTaskIds.contains(taskId)) {
            return
        }
        trackedTaskIds.add(taskId)
    }

    @Synchronized
    open fun stopAndClear() {
        stop()
        trackedTaskIds.clear()
    }

    /**
     * Completed tasks count at 100% with the weight they had, and tracked downloads count by
     * progressWeight. For example, completed weight 2 plus one weight-2 download at 50% gives (200 + 100) / 4 = 75.
     */
    open fun computeProgress(): Double {
        synchronized(this) {
            val completedTaskWeight = downloadManager.completedTaskWeight
            var progress = completedTaskWeight * 100.0
            var totalWeight = completedTaskWeight // 100%
            var downloads = downloadManager.currentDownloads.filter { trackedTaskIds.contains(it.request.id) }

            for (download in downloads) {
                totalWeight += download.progressWeight()

                // percentDownloaded is negative when unknown, and clamping it to 0 keeps it from
                // pulling the average down.
                val downloadProgress = download.percentDownloaded.coerceAtLeast(0f)

                val downloadProgressWeight = download.progressWeight()
                progress += downloadProgress * downloadProgressWeight
            }

            // With nothing completed and nothing tracked the weight is 0, so 0 is returned instead
            // of dividing by zero.
            return if (totalWeight == 0) {
                0.0
            } else {
                progress / totalWeight
            }
        }
    }

    private fun notifyProgress(progress: Float) {
        HandlerUtils.runOnHandler(mainHandler, Runnable {
            progressCallback?.invoke(progress)
        })
    }
}
