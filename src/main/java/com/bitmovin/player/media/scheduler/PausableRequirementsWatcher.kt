package com.bitmovin.player.media.scheduler

import android.content.Context
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/**
 * This is basically a drop-in replacement for [RequirementsWatcher]
 * that ignores [start] while already started and [stop] while already stopped.
 */
class PausableRequirementsWatcher(
    private val context: Context,
    listener: RequirementsWatcher.Listener,
    requirements: Requirements,
) : RequirementsWatcher(context, listener, requirements) {

    private var started = false

    override fun start(): Int {
        synchronized(started) {
            // Already started, so listeners are not registered again. The caller still gets the
            // currently unmet requirements, as from start.
            if (started) return requirements.getNotMetRequirements(context)

            started = true
        }

        return super.start()
    }

    override fun stop() {
        synchronized(started) {
            // Not started, so there is nothing to unregister and super.stop is skipped.
            if (!started) return

            started = false
        }

        super.stop()
    }
}
