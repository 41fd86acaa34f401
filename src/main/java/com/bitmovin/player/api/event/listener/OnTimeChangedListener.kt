package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.TimeChangedEvent

/**
 * Listens for [TimeChangedEvent].
 */
fun interface OnTimeChangedListener : EventListener<TimeChangedEvent> {
    fun onTimeChanged(event: TimeChangedEvent)
}
