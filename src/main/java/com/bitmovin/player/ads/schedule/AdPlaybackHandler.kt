package com.bitmovin.player.ads.schedule

import android.os.Handler
import com.bitmovin.player.VideoAdPlayer
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.core.media.PlaybackControl
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo

/**
 * Plays progressive ads: pauses the content, plays the ad's media URL on the [VideoAdPlayer] and
 * resumes the content when the ad ends. Ads due while one plays wait their turn. When the media
 * fails, the item's error listener is told, so that the next source of its waterfall is tried.
 */
internal class AdPlaybackHandler(
    private val videoAdPlayer: VideoAdPlayer,
    private val mainHandler: Handler,
    private val timeService: TimeService,
    private val playbackControl: PlaybackControl,
    private val adEventTracker: AdEventTracker,
) : AdPlayer {
    private val queue = ArrayDeque<ScheduledAdItem>()
    private var current: ScheduledAdItem? = null
    private var adMediaInfo: AdMediaInfo? = null
    private var resumeContent = false

    private val callback = object : AdPlaybackAdapter() {
        override fun onAdPlaybackStarted() {
            val item = current ?: return
            item.ad = DefaultLinearAd(duration = videoAdPlayer.duration, mediaFileUrl = adMediaInfo?.url)
            adEventTracker.startAdBreak(item)
        }

        override fun onEnded(adMediaInfo: AdMediaInfo?) {
            current?.let { adEventTracker.finishAdBreak(it) }
            playNext()
        }

        override fun onError(adMediaInfo: AdMediaInfo?) {
            val item = current ?: return
            current = null
            item.onErrorListener?.onError(ErrorEvent(AD_ERROR, "Could not play the ad ${adMediaInfo?.url}"))
            // A load of the next source of the waterfall puts the item back to LOADED.
            if (item.status == AdStatus.LOADED) queue.addFirst(item)
            playNext()
        }
    }

    init {
        videoAdPlayer.addCallback(callback)
    }

    override fun load(scheduledAdItem: ScheduledAdItem) {
        mainHandler.post {
            queue.addLast(scheduledAdItem)
            if (current == null) playNext()
        }
    }

    private fun playNext() {
        val item = queue.removeFirstOrNull()
        current = item
        if (item == null) {
            adMediaInfo = null
            if (resumeContent) playbackControl.play()
            resumeContent = false
            return
        }
        if (playbackControl.isPlaying) {
            resumeContent = true
            playbackControl.pause()
        }
        val info = AdMediaInfo(item.adItem.sources[item.waterfallingIndex].tag)
        adMediaInfo = info
        videoAdPlayer.loadAd(info, null)
        videoAdPlayer.playAd(info)
    }

    override fun isAd(): Boolean = current != null

    override fun play() {
        adMediaInfo?.let { videoAdPlayer.playAd(it) }
    }

    override fun pause() {
        adMediaInfo?.let { videoAdPlayer.pauseAd(it) }
    }

    /**
     * Skips the current ad and drops the waiting ones; the content goes on.
     */
    override fun stop() {
        queue.clear()
        val info = adMediaInfo ?: return
        current?.let { adEventTracker.finishAdBreak(it, skipped = true) }
        videoAdPlayer.stopAd(info)
    }

    override fun release() {
        queue.clear()
        videoAdPlayer.removeCallback(callback)
        adMediaInfo?.let { videoAdPlayer.stopAd(it) }
        current = null
        adMediaInfo = null
    }

    private companion object {
        const val AD_ERROR = 1007
    }
}
