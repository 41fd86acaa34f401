package com.bitmovin.player

import com.bitmovin.player.api.event.data.CastStartedEvent
import com.bitmovin.player.api.event.data.CastStoppedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.core.events.EventEmitter
import com.google.android.gms.cast.framework.CastContext

/**
 * Hands playback between the local player and the receiver: a started session loads the source on
 * the receiver where the local player stands and pauses the local player; a stopped one returns the
 * player to where the receiver was.
 */
internal class CastSessionScope(
    private val playerReference: PlayerReference,
    private val localPlayer: LocalPlayer,
    private val eventEmitter: EventEmitter,
    private val castContext: CastContext,
    private val castLoader: CastLoader,
    private val castTimes: TimeService,
) {
    init {
        eventEmitter.addEventListener(CastStartedEvent::class, ::onCastStarted)
        eventEmitter.addEventListener(CastStoppedEvent::class, ::onCastStopped)
    }

    private fun onCastStarted(event: CastStartedEvent) {
        val session = castContext.sessionManager.currentCastSession ?: return
        val wasPlaying = localPlayer.isPlaying()
        localPlayer.pause()
        castLoader.load(
            session, wasPlaying, localPlayer.getPlaybackSpeed(), localPlayer.getCurrentTime(),
            TimelineReferencePoint.Start, false
        )
    }

    private fun onCastStopped(event: CastStoppedEvent) {
        val time = castTimes.getCurrentTime()
        if (time > 0) playerReference.player.seek(time)
    }

    fun release() {
        eventEmitter.removeEventListener(CastStartedEvent::class, ::onCastStarted)
        eventEmitter.removeEventListener(CastStoppedEvent::class, ::onCastStopped)
    }
}
