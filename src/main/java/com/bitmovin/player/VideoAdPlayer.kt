/*
 * Runs one SimpleExoPlayer for ad media and turns its listener callbacks into IMA
 * VideoAdPlayerCallback calls. loadAd stores the AdMediaInfo and resets the start and quartile
 * state. While that info is set, playing changes, state changes and errors are reported, and a
 * main-thread runnable polls progress every 200 ms while the player plays. Callbacks that are
 * AdPlaybackAdapters also receive the loaded SourceItem, the first start and quartiles. Ending, an
 * error or stopAd clears the info, so later player callbacks are ignored.
 */
package com.bitmovin.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import com.bitmovin.player.ads.schedule.AdPlaybackAdapter
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.data.RenderFirstFrameEvent
import com.bitmovin.player.api.event.data.VideoSizeChangedEvent
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.bitmovin.player.model.advertising.AdQuartile
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoSize
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The second player, that plays the media of linear ads above the content, and IMA's
 * [com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer]. Its callbacks hear of the load,
 * start, pauses, progress, quartiles, end and errors of each ad; its event listeners of the first
 * rendered frame and the video size.
 */
internal class VideoAdPlayer(context: Context) : com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer {
    /**
     * All progress polling is posted through this main-looper handler; stopAd and release remove
     * pending posts from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val player = SimpleExoPlayer.Builder(context).build()
    /**
     * Started at construction and stopped in release; it dispatches the first-frame and video size
     * events.
     */
    private val eventEmitter: EventEmitter = PlayerEventEmitter(handler).apply { start() }
    /**
     * Copy-on-write, so a callback may add or remove callbacks while the list is being iterated
     * without a ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<VideoAdPlayerCallback>()
    /**
     * Non-null only while an ad is loaded and not yet ended, failed or stopped. Each listener
     * method and the progress runnable return early when it is null.
     */
    private var adMediaInfo: AdMediaInfo? = null
    /**
     * Separates the first onIsPlayingChanged(true) after loadAd, reported as onPlay, from later
     * ones, reported as onResume. It also keeps STATE_READY from sending onLoaded once playback
     * has begun.
     */
    private var started = false
    /**
     * Count of quartiles already reported for the current ad, from 0 to 3; loadAd resets it.
     */
    private var quartilesReached = 0

    /** The duration of the ad in seconds, 0 while unknown. */
    val duration: Double
        get() = player.duration.takeIf { it != C.TIME_UNSET }?.div(1000.0) ?: 0.0

    /** The playback time of the ad in seconds. */
    val currentTime: Double
        get() = player.currentPosition / 1000.0

    private val progress = object : Runnable {
        override fun run() {
            val info = adMediaInfo ?: return
            val update = adProgress
            callbacks.forEach { it.onAdProgress(info, update) }
            // Elapsed quarters, rounded down: at 7,500 ms of 20,000 ms, 4*7500/20000 = 1.5, which
            // gives 1. A non-positive duration gives 0, so there is no division by zero.
            val reached = if (update.durationMs > 0) (4 * update.currentTimeMs / update.durationMs).toInt() else 0
            // Capped at 3 so the end of the ad is never sent as a quartile. If polls fall far
            // apart, the loop catches up on several quartiles at once, in the declaration order of
            // AdQuartile.values().
            while (quartilesReached < minOf(reached, 3)) {
                val quartile = AdQuartile.values()[quartilesReached++]
                adapters().forEach { it.onQuartile(quartile) }
            }
            // Reschedules itself only while the player is playing; when playback stops the loop
            // ends, and onIsPlayingChanged(true) restarts it.
            if (player.isPlaying) handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val info = adMediaInfo ?: return
            // Only the change to playing is handled here; onPause is sent by pauseAd.
            if (!isPlaying) return
            if (!started) {
                started = true
                callbacks.forEach { it.onPlay(info) }
                adapters().forEach { it.onAdPlaybackStarted() }
            } else {
                callbacks.forEach { it.onResume(info) }
            }
            handler.post(progress)
        }

        override fun onPlaybackStateChanged(state: Int) {
            val info = adMediaInfo ?: return
            when (state) {
                Player.STATE_BUFFERING -> callbacks.forEach { it.onBuffering(info) }
                // onLoaded is sent only before the first start, so a rebuffer after playback began
                // does not report a second load.
                Player.STATE_READY -> if (!started) callbacks.forEach { it.onLoaded(info) }
                Player.STATE_ENDED -> {
                    // One last progress run before the info is cleared reports the final position
                    // and any quartiles still due before onEnded.
                    progress.run()
                    // Cleared before the callbacks run, so a callback that calls loadAd for the
                    // next ad does not have its new info wiped afterwards.
                    adMediaInfo = null
                    callbacks.forEach { it.onEnded(info) }
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            val info = adMediaInfo ?: return
            // Cleared before onError for the same reason as at the end of playback; later player
            // callbacks for this ad are then ignored.
            adMediaInfo = null
            callbacks.forEach { it.onError(info) }
        }

        override fun onRenderedFirstFrame() = eventEmitter.dispatchEvent(RenderFirstFrameEvent())

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.height > 0) {
                // Reported as an aspect ratio: 1920x1080 with square pixels gives 1920*1.0/1080 ≈
                // 1.78. A zero height is skipped to avoid dividing by zero.
                eventEmitter.dispatchEvent(VideoSizeChangedEvent(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height))
            }
        }
    }

    init {
        player.addListener(listener)
    }

    /**
     * The adapter-only notifications reach callbacks that are AdPlaybackAdapters, whether they
     * were added through addCallback or addAdPlaybackListener.
     */
    private fun adapters() = callbacks.filterIsInstance<AdPlaybackAdapter>()

    /**
     * Loads the ad's media; the callbacks that follow carry [adMediaInfo].
     */
    override fun loadAd(adMediaInfo: AdMediaInfo, adPodInfo: AdPodInfo?) {
        // The per-ad state is reset before preparing, so the new ad's first play is reported as
        // onPlay and its quartiles count from zero.
        this.adMediaInfo = adMediaInfo
        started = false
        quartilesReached = 0
        val sourceItem = SourceItem(adMediaInfo.url)
        adapters().forEach { it.onSourceItem(sourceItem) }
        player.setMediaItem(MediaItem.fromUri(adMediaInfo.url))
        player.prepare()
    }

    override fun playAd(adMediaInfo: AdMediaInfo) {
        // Only sets playWhenReady; onPlay or onResume follows from onIsPlayingChanged once
        // playback actually runs.
        player.playWhenReady = true
    }

    override fun pauseAd(adMediaInfo: AdMediaInfo) {
        player.playWhenReady = false
        // onPause is sent directly here, whether or not the player was playing.
        callbacks.forEach { it.onPause(adMediaInfo) }
    }

    override fun stopAd(adMediaInfo: AdMediaInfo) {
        // Recorded before clearing, so onEnded is sent only if STATE_ENDED or an error had not
        // already ended this ad.
        val active = this.adMediaInfo != null
        this.adMediaInfo = null
        handler.removeCallbacks(progress)
        player.stop()
        player.clearMediaItems()
        if (active) callbacks.forEach { it.onEnded(adMediaInfo) }
    }

    override fun release() {
        // Pending progress posts and the listener are removed before the ExoPlayer is released, so
        // no runnable or callback touches the released player.
        handler.removeCallbacks(progress)
        player.removeListener(listener)
        player.release()
        eventEmitter.stop()
    }

    override fun addCallback(callback: VideoAdPlayerCallback) {
        callbacks.add(callback)
    }

    override fun removeCallback(callback: VideoAdPlayerCallback) {
        callbacks.remove(callback)
    }

    fun addAdPlaybackListener(listener: AdPlaybackAdapter) = addCallback(listener)

    fun removeAdPlaybackListener(listener: AdPlaybackAdapter) = removeCallback(listener)

    fun <E : BitmovinPlayerEvent> addEventListener(listener: EventListener<E>) = eventEmitter.addEventListener(listener)

    fun <E : BitmovinPlayerEvent> removeEventListener(listener: EventListener<E>) = eventEmitter.removeEventListener(listener)

    fun setSurface(surfaceHolder: SurfaceHolder?) = player.setVideoSurfaceHolder(surfaceHolder)

    /**
     * Not ready while no ad is active or its duration is unknown; otherwise position and duration
     * in milliseconds.
     */
    override fun getAdProgress(): VideoProgressUpdate =
        if (adMediaInfo == null || player.duration == C.TIME_UNSET) VideoProgressUpdate.VIDEO_TIME_NOT_READY
        else VideoProgressUpdate(player.currentPosition, player.duration)

    /**
     * ExoPlayer's 0.0 to 1.0 volume scaled to 0 to 100 and truncated: 0.555 gives 55.
     */
    override fun getVolume(): Int = (player.volume * 100).toInt()

    private companion object {
        const val PROGRESS_INTERVAL_MS = 200L
    }
}
