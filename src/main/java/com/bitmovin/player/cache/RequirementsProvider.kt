package com.bitmovin.player.cache

import android.content.Context
import com.bitmovin.player.media.scheduler.PausableRequirementsWatcher
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/** The requirements downloads wait for, and whether downloads may run at all. */
internal interface RequirementsProvider {
    fun getRequirements(): Requirements
    fun isActive(): Boolean
}

/** Hands every download manager the one shared requirements watcher. */
internal interface RequirementsWatcherFactory {
    fun createRequirementsWatcher(context: Context, listener: RequirementsWatcher.Listener): PausableRequirementsWatcher
    fun updateRequirements(requirements: Requirements, context: Context)
}
