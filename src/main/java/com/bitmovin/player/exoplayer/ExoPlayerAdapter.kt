package com.bitmovin.player.exoplayer

import android.content.Context
import android.os.Handler
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.exoplayer.metadata.toBitmovinMetadataParsedEvent
import com.bitmovin.player.media.network.BandwidthMeter
import com.bitmovin.player.media.renderer.MetadataRenderersFactory
import com.bitmovin.player.media.source.TrackedCompositeLoaderFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Owns the [SimpleExoPlayer] of a player instance: its renderers, track selector, load control and the
 * loader that tracks the buffered positions per media type (audio and video); positions
 * are given in ms.
 */
internal class ExoPlayerAdapter(
    context: Context,
    loadControl: LoadControlAdapter,
    val bandwidthMeter: BandwidthMeter,
    eventEmitter: EventEmitter,
    mainHandler: Handler,
) {
    val trackSelector = DefaultTrackSelector(context)
    val compositeLoaderFactory = TrackedCompositeLoaderFactory(true)

    // Decoded metadata is reported as parsed when it is read, ahead of its playback time.
    val player: SimpleExoPlayer = SimpleExoPlayer.Builder(
        context,
        MetadataRenderersFactory(context) { metadata, time ->
            val event = metadata.toBitmovinMetadataParsedEvent(time)
            mainHandler.post { eventEmitter.dispatchEvent(event) }
        },
    ).setTrackSelector(trackSelector).setLoadControl(loadControl)
        .setBandwidthMeter(bandwidthMeter).setLooper(mainHandler.looper).build()

    val currentManifest: Any?
        get() = player.currentManifest

    fun addListener(listener: Player.EventListener) = player.addListener(listener)

    fun removeListener(listener: Player.EventListener) = player.removeListener(listener)

    fun getAudioBufferedPosition(): Long =
        compositeLoaderFactory.getCompositeLoader()?.getAudioBufferedPositionUs()?.let(C::usToMs) ?: player.bufferedPosition

    fun getVideoBufferedPosition(): Long =
        compositeLoaderFactory.getCompositeLoader()?.getVideoBufferedPositionUs()?.let(C::usToMs) ?: player.bufferedPosition

    fun getAudioBufferStart(): Long =
        compositeLoaderFactory.getCompositeLoader()?.getAudioBufferStartPositionUs()?.let(C::usToMs) ?: C.TIME_UNSET

    fun getVideoBufferStart(): Long =
        compositeLoaderFactory.getCompositeLoader()?.getVideoBufferStartPositionUs()?.let(C::usToMs) ?: C.TIME_UNSET
}
