/*
 * Mirrors the state of a remote Cast session into a local PlayerState and republishes it as
 * internal events. attachCastListeners turns the controller on, subscribes to cast start and stop
 * events on the public emitter, and registers a progress listener and a status callback on the
 * current session's media client. Progress ticks and status updates go through updatePlayerState
 * under a lock, and a PlayerStateEvent is then sent on the internal eventEmitter.
 * detachCastListeners reverses each step. The castActive flag gates every callback, so calls that
 * arrive after detaching do nothing.
 */
package com.bitmovin.player.cast.remote

import android.os.Handler
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.data.CastStartedEvent
import com.bitmovin.player.api.event.data.CastStoppedEvent
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.cast.getActiveAudioTrack
import com.bitmovin.player.cast.getActiveSubtitleTrack
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.events.InternalEventListener
import com.bitmovin.player.events.EventSubscriber
import com.bitmovin.player.services.cast.event.data.GetAvailableAudioEvent
import com.bitmovin.player.services.cast.event.data.GetAvailableSubtitlesEvent
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.threading.HandlerUtils
import com.google.android.exoplayer2.util.Log
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlin.reflect.KClass

/**
 * Interacts with the [CastContext] to attach and detach relevant Cast listeners
 * as well as keep track of incoming Cast state changes.
 */
internal class CastSessionController(
    val castContext: CastContext,
    val eventEmitter: EventEmitter,
    private val publicEventEmitter: EventEmitter,
    private val mainHandler: Handler
) : EventSubscriber {

    /**
     * Written by attach and detach; every listener below returns early while it is false.
     */
    private var castActive = false
    /**
     * Passes the progress, converted to seconds, as the time override, so the snapshot carries the
     * remote playhead rather than only the status's own values.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progressMs: Long, _: Long ->
        // Only update the player state while casting is active
        if (castActive) {
            castContext.remoteMediaClient?.let {
                updatePlayerState(it, TimeUtils.toSeconds(progressMs))
                eventEmitter.dispatchEvent(PlayerStateEvent(playerState))
            }
        }
    }

    /**
     * Replaced with a new snapshot under playerStateLock on each update rather than changed in
     * place.
     */
    var playerState = PlayerState()
        private set
    private val playerStateLock = Any()

    private fun onCastStarted(event: CastStartedEvent) {
        if (!castActive) {
            return
        }
        // run yields the result of registerCallback, so this is null only when there is no current
        // session or media client.
        val mediaClientRegistered = castContext
            .sessionManager
            .currentCastSession
            ?.remoteMediaClient
            ?.run {
                // Removing first means a client that was already set up by attachCastListeners
                // does not end up with two copies of the same listener or callback.
                removeProgressListener(progressListener)
                unregisterCallback(statusCallback)
                // Requests a progress tick every 500 ms.
                addProgressListener(progressListener, 500L)
                registerCallback(statusCallback)
            }

        if (mediaClientRegistered == null) {
            Log.d("BitmovinCastSetup", "Could not attach listeners")
        }
    }

    /**
     * On each status change, sends the available audio and subtitle lists and then a state
     * snapshot that includes the active tracks chosen from those same lists.
     */
    private val statusCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            if (!castActive) {
                return
            }
            val remoteMediaClient = castContext.remoteMediaClient
            if (remoteMediaClient != null) {
                val audioTracks = remoteMediaClient.availableAudioTracks()
                eventEmitter.dispatchEvent(
                    GetAvailableAudioEvent(
                        audioTracks = audioTracks.toTypedArray()
                    )
                )

                // This list ends with the subtitle-off entry, so the active subtitle lookup can
                // match it.
                val subtitleTracks = remoteMediaClient.availableSubtitleTracks()
                eventEmitter.dispatchEvent(
                    GetAvailableSubtitlesEvent(
                        subtitleTracks = subtitleTracks.toTypedArray()
                    )
                )

                // No time override is given here, unlike in the progress listener.
                updatePlayerState(
                    remoteMediaClient = remoteMediaClient,
                    liveEdgeOffset = null,
                    activeSubtitleTrack = remoteMediaClient.mediaStatus.getActiveSubtitleTrack(subtitleTracks),
                    activeAudioTrack = remoteMediaClient.mediaStatus.getActiveAudioTrack(audioTracks)
                )

                eventEmitter.dispatchEvent(PlayerStateEvent(playerState))
            }
        }
    }

    private fun onCastStopped(event: CastStoppedEvent) {
        if (!castActive) {
            return
        }
        // Drops the remote snapshot and goes back to a default PlayerState.
        resetPlayerState()
    }

    fun resetPlayerState() {
        synchronized(playerStateLock) {
            playerState = PlayerState()
        }
    }

    fun detachCastListeners() {
        // Cleared before the posted removal runs, so any callback that fires in the meantime is
        // ignored.
        castActive = false
        publicEventEmitter.removeEventListener(CastStartedEvent::class, ::onCastStarted)
        publicEventEmitter.removeEventListener(CastStoppedEvent::class, ::onCastStopped)

        // Client calls are posted to mainHandler, matching how they are registered in
        // attachCastListeners.
        HandlerUtils.runOnHandler(mainHandler) {
            castContext
                .sessionManager
                .currentCastSession
                ?.remoteMediaClient
                ?.run {
                    removeProgressListener(progressListener)
                    unregisterCallback(statusCallback)
                }
        }
    }

    fun attachCastListeners() {
        // Set before registration is posted, so the first ticks and status updates are not
        // dropped.
        castActive = true
        publicEventEmitter.addEventListener(CastStartedEvent::class, ::onCastStarted)
        publicEventEmitter.addEventListener(CastStoppedEvent::class, ::onCastStopped)

        HandlerUtils.runOnHandler(mainHandler) {
            castContext
                .sessionManager
                .currentCastSession
                ?.remoteMediaClient
                ?.run {
                    addProgressListener(progressListener, 500L)
                    registerCallback(statusCallback)
                }
        }
    }

    /**
     * All arguments except the client default to null, so a caller can update just the parts it
     * knows.
     */
    fun updatePlayerState(
        remoteMediaClient: RemoteMediaClient,
        liveEdgeOffset: Double? = null,
        activeSubtitleTrack: SubtitleTrack? = null,
        activeAudioTrack: AudioTrack? = null,
    ) {
        synchronized(playerStateLock) {
            playerState = playerState.createUpdate(
                status = remoteMediaClient.mediaStatus,
                subtitle = activeSubtitleTrack,
                audio = activeAudioTrack,
                timeOverride = liveEdgeOffset
            )
        }
    }

    /**
     * Subscriptions go to the internal eventEmitter, which is where this class sends state and
     * track events; the public emitter is only used for cast start and stop.
     */
    override fun <E : BitmovinPlayerEvent> addEventListener(eventClass: Class<E>, eventListener: InternalEventListener<E>) {
        eventEmitter.addEventListener(eventClass, eventListener)
    }

    override fun <E : BitmovinPlayerEvent> addEventListener(eventClass: KClass<E>, action: (E) -> Unit) {
        eventEmitter.addEventListener(eventClass, action)
    }

    override fun <E : BitmovinPlayerEvent> removeEventListener(eventClass: Class<E>, eventListener: InternalEventListener<E>) {
        eventEmitter.removeEventListener(eventClass, eventListener)
    }

    override fun <E : BitmovinPlayerEvent> removeEventListener(eventClass: KClass<E>, action: (E) -> Unit) {
        eventEmitter.removeEventListener(eventClass, action)
    }
}
