package com.bitmovin.player.core.timing

import com.bitmovin.player.cast.PlayerState

/**
 * Whether a receiver state moved the times: current time, duration or time shift.
 */
internal object PlayerStateComparator {
    fun hasChanged(new: PlayerState, old: PlayerState?): Boolean = old == null ||
        new.currentTime != old.currentTime || new.duration != old.duration ||
        new.timeShift != old.timeShift || new.maxTimeShift != old.maxTimeShift
}
