package com.bitmovin.player.media.scheduler

import android.content.Context
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/**
 * This is basically a drop-in replacement for [RequirementsWatcher]
 * (which is final, so this wraps one) that ignores [start] while already started and [stop] while already stopped.
 */
class PausableRequirementsWatcher(
    private val context: Context,
    listener: RequirementsWatcher.Listener,
    requirements: Requirements,
) {
    private val watcher = RequirementsWatcher(context, listener, requirements)
    val requirements: Requirements get() = watcher.requirements

    private var started = false

    fun start(): Int {
        synchronized(this) {
            // Already started, so listeners are not registered again. The caller still gets the
            // currently unmet requirements, as from start.
            if (started) return requirements.getNotMetRequirements(context)

            started = true
        }

        return watcher.start()
    }

    fun stop() {
        synchronized(this) {
            // Not started, so there is nothing to unregister and watcher.stop is skipped.
            if (!started) return

            started = false
        }

        watcher.stop()
    }
}
