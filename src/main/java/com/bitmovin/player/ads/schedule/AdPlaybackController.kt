/*
 * Plays queued ScheduledAdItems one at a time through each item's IMA AdsManager. load queues an
 * item and starts it if none is current. playNext attaches the listeners and calls init, and
 * LOADED triggers start. ALL_ADS_COMPLETED or an ad error leads to onAdFinished, which tears the
 * manager down and moves on. Content is paused only if it was playing, and played again only once
 * the queue is empty.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.api.event.data.AdErrorEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.model.advertising.AdQuartile
import com.google.ads.interactivemedia.v3.api.AdErrorEvent as ImaAdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent as ImaAdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdsManager

/**
 * Plays IMA ads: starts the ads manager that the loader left on the item, pauses and resumes the
 * content when IMA asks, and reports IMA's ad events through the [AdEventSender]. IMA plays the
 * media on the VideoAdPlayer, whose callbacks the [listener] forwards to the same sender.
 */
internal class AdPlaybackController(
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService,
    private val playbackControl: PlaybackControl,
    private val adEventSender: AdEventSender,
) : AdPlayer {
    /**
     * Told of each item as it becomes current, and given null when it finishes.
     */
    var listener: ScheduledAdReceiver? = null
    /**
     * Items that wait while another is current, taken in arrival order.
     */
    private val queue = ArrayDeque<ScheduledAdItem>()
    private var current: ScheduledAdItem? = null
    private var adsManager: AdsManager? = null
    /**
     * Set only when this class paused content that was playing, so content is never started by the
     * ads if it was paused before them.
     */
    private var resumeContent = false

    private val adEventListener = ImaAdEvent.AdEventListener { event -> onImaAdEvent(event) }

    private val adErrorListener = ImaAdErrorEvent.AdErrorListener { event ->
        adEventSender.onAdError(AdErrorEvent(event.error.errorCodeNumber, event.error.message))
        onAdFinished()
    }

    override fun load(scheduledAdItem: ScheduledAdItem) {
        queue.addLast(scheduledAdItem)
        if (current == null) playNext()
    }

    private fun playNext() {
        val item = queue.removeFirstOrNull() ?: return
        // An item without an ads manager is dropped and the next one is tried; the recursion stops
        // when the queue is empty.
        val manager = item.adsManager ?: return playNext()
        current = item
        adsManager = manager
        listener?.setScheduledAd(item)
        manager.addAdEventListener(adEventListener)
        manager.addAdErrorListener(adErrorListener)
        // The listeners are attached before init, so the events that follow from init, including
        // LOADED, reach them.
        manager.init()
    }

    private fun onImaAdEvent(event: ImaAdEvent) {
        // Events arriving after onAdFinished cleared current are ignored.
        val item = current ?: return
        when (event.type) {
            AdEventType.LOADED -> {
                item.setImaAd(event.ad)
                adsManager?.start()
            }
            AdEventType.CONTENT_PAUSE_REQUESTED -> if (playbackControl.isPlaying) {
                resumeContent = true
                playbackControl.pause()
            }
            // A missing ad is reported with a duration of 0.0.
            AdEventType.STARTED -> adEventSender.requestAdStart(timeService.currentTime, event.ad?.duration ?: 0.0, item)
            AdEventType.FIRST_QUARTILE -> adEventSender.onQuartile(AdQuartile.FIRST_QUARTILE)
            AdEventType.MIDPOINT -> adEventSender.onQuartile(AdQuartile.MID_POINT)
            AdEventType.THIRD_QUARTILE -> adEventSender.onQuartile(AdQuartile.THIRD_QUARTILE)
            // COMPLETED finishes the single ad; the ad break closes only on ALL_ADS_COMPLETED or
            // an error.
            AdEventType.COMPLETED -> adEventSender.finishAd(item)
            AdEventType.SKIPPED -> adEventSender.onAdSkipped(item)
            AdEventType.CLICKED -> adEventSender.onAdClicked(item.ad?.clickThroughUrl)
            AdEventType.ALL_ADS_COMPLETED -> onAdFinished()
            else -> Unit
        }
    }

    /**
     * Applies the same pause rule as CONTENT_PAUSE_REQUESTED, for an ad start reported outside
     * IMA's events.
     */
    fun onAdStarted() {
        if (playbackControl.isPlaying) {
            resumeContent = true
            playbackControl.pause()
        }
    }

    /**
     * Closes the ad break, lets go of the ads manager and resumes the content, then plays the next
     * ad that is due.
     */
    fun onAdFinished() {
        val item = current ?: return
        adEventSender.finishAd(item)
        adEventSender.onAdBreakFinished(item.adBreak)
        adsManager?.removeAdEventListener(adEventListener)
        adsManager?.removeAdErrorListener(adErrorListener)
        adsManager?.destroy()
        adsManager = null
        current = null
        listener?.setScheduledAd(null)
        // Content resumes only after the last queued item. With more items waiting, the next one
        // starts at once and resumeContent stays set for the end of the queue.
        if (queue.isEmpty()) {
            if (resumeContent) playbackControl.play()
            resumeContent = false
        } else {
            playNext()
        }
    }

    override fun isAd(): Boolean = current != null

    override fun play() {
        adsManager?.resume()
    }

    override fun pause() {
        adsManager?.pause()
    }

    /**
     * Skips the playing ad, as IMA allows.
     */
    override fun stop() {
        adsManager?.skip()
    }

    /**
     * Drops the queue and the manager without going through onAdFinished. No finish events are
     * sent, the listeners stay on the destroyed manager, and the content is not resumed.
     */
    override fun release() {
        queue.clear()
        adsManager?.destroy()
        adsManager = null
        current = null
    }
}
