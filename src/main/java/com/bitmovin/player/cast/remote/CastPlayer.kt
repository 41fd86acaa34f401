/*
 * Sends player commands to the remote media client of the current cast session and hands event
 * listening and player state to the CastSessionController. sendCommand routes each string command
 * to a private helper. Each helper posts its work to the main handler and does nothing unless a
 * connected session exists when it runs. Time shifting relies on the controller's live flag, and
 * stop resets the controller's state before the parent stop runs.
 */
package com.bitmovin.player.cast.remote

import android.os.Handler
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.cast.getAudioMediaTracks
import com.bitmovin.player.cast.getSubtitleMediaTracks
import com.bitmovin.player.core.CastingPositionFn
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.events.InternalEventListener
import com.bitmovin.player.events.EventSubscriber
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.threading.HandlerUtils.runOnHandler
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import kotlin.reflect.KClass

/**
 * [CastPlayer] provides an API to communicate with a GoogleCast device
 */
internal class CastPlayer(
    val castContext: CastContext,
    private val mainHandler: Handler,
    private val cafStateConverter: CastSessionController
) : PlayerComponent(), CastChannel, EventSubscriber {
    /**
     * Commands are dropped while the component is inactive, and unknown names have no effect. Each
     * known command reads its value from the first argument, so callers must pass at least one
     * argument.
     */
    override fun sendCommand(command: String?, vararg arguments: Any?) {
        if (!isActive()) {
            return
        }
        when (command) {
            "setAudio" -> setAudio(arguments.first() as String?)
            "setPlaybackSpeed" -> setPlaybackSpeed(arguments.first() as Float)
            "timeShift" -> timeShift(arguments.first() as Double)
            "setSubtitle" -> setSubtitle(arguments.first() as String?)
        }
    }

    private fun setSubtitle(trackId: String?) {
        updateTracks(trackId, SubtitleTrackMapper)
    }

    /**
     * These mappers let updateTracks work on one kind of track at a time, subtitles or audio,
     * taken from the current media status.
     */
    private object SubtitleTrackMapper : (MediaStatus?) -> List<MediaTrack> {
        override fun invoke(mediaStatus: MediaStatus?): List<MediaTrack> =
            mediaStatus.getSubtitleMediaTracks()
    }

    private object AudioTrackMapper : (MediaStatus?) -> List<MediaTrack> {
        override fun invoke(mediaStatus: MediaStatus?): List<MediaTrack> =
            mediaStatus.getAudioMediaTracks()
    }

    private fun setAudio(trackId: String?) {
        updateTracks(trackId, AudioTrackMapper)
    }

    private fun setPlaybackSpeed(speed: Float) {
        runOnHandler(mainHandler) {
            castContext
                .sessionManager
                .currentCastSession
                ?.takeIf(CastSession::isConnected)
                ?.remoteMediaClient
                ?.setPlaybackRate(speed.toDouble())
        }
    }

    private fun timeShift(time: Double) {
        if (!cafStateConverter.playerState.isLive) return // guard against timeshifting in VOD content
        // Positive times go through CastingPositionFn, while zero or negative offsets are used
        // unchanged.
        val offset = if (time > 0) CastingPositionFn.toCastPosition(time)
        else time

        runOnHandler(mainHandler) {
            castContext
                .sessionManager
                .currentCastSession
                ?.takeIf(CastSession::isConnected)
                ?.remoteMediaClient
                ?.run {
                    // The target is the approximate end of the live seekable range plus the
                    // converted offset. With an offset of 0 the position equals that end and the
                    // seek is also flagged as infinite.
                    val pos = approximateLiveSeekableRangeEnd + TimeUtils.toMillis(offset)
                    // Set seekToInfinite to true, if offset==0.0
                    MediaSeekOptions.Builder().setPosition(pos).setIsSeekToInfinite(offset == 0.0)
                        .build().run(::seek)
                }
        }
    }

    private fun updateTracks(
        trackId: String?,
        mapper: (MediaStatus?) -> List<MediaTrack>
    ) {
        runOnHandler(mainHandler) {
            castContext
                .sessionManager
                .currentCastSession
                ?.takeIf { it.isConnected }
                ?.remoteMediaClient
                ?.run {
                    // These are the ids of every track of the requested kind, used below to remove
                    // that kind from the active selection.
                    val ids = mapper(mediaStatus).map(MediaTrack::getId)

                    // Active tracks of other kinds are kept and every active track of this kind is
                    // dropped. For example, with active ids [1, 5], subtitle ids [5, 6] and
                    // trackId "6", the result is [1, 6]. A null or non-numeric trackId turns this
                    // kind off.
                    val selectedIds = mediaStatus?.activeTrackIds?.filterNot(ids::contains)?.toMutableList()
                        ?: mutableListOf()
                    trackId?.toLongOrNull()?.also(selectedIds::add)

                    setActiveMediaTracks(selectedIds.toLongArray())
                }
        }
    }

    /**
     * All listener registration and removal is delegated to the controller, which owns the events.
     */
    override fun <E : BitmovinPlayerEvent> addEventListener(
        eventClass: Class<E>,
        eventListener: InternalEventListener<E>
    ) {
        cafStateConverter.addEventListener(eventClass, eventListener)
    }

    override fun <E : BitmovinPlayerEvent> addEventListener(eventClass: KClass<E>, action: (E) -> Unit) {
        cafStateConverter.addEventListener(eventClass, action)
    }

    override fun <E : BitmovinPlayerEvent> removeEventListener(
        eventClass: Class<E>,
        eventListener: InternalEventListener<E>
    ) {
        cafStateConverter.removeEventListener(eventClass, eventListener)
    }

    override fun <E : BitmovinPlayerEvent> removeEventListener(eventClass: KClass<E>, action: (E) -> Unit) {
        cafStateConverter.removeEventListener(eventClass, action)
    }

    /**
     * Time shifting counts as available exactly when the controller's state reports live content.
     */
    override fun isTimeShiftAvailable() = cafStateConverter.playerState.isLive

    override fun release() {
        // no-op
    }

    /**
     * The controller's state is reset first, so no cast state is left over once the component
     * stops.
     */
    override fun stop() {
        cafStateConverter.resetPlayerState()
        super.stop()
    }
}
