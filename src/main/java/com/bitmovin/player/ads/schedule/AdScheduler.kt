/*
 * Keeps a queue of scheduled ad items sorted by a duration-aware comparator and, on time-changed,
 * play, first-frame and playback-finished events, sends due items to a loader and then to an ad
 * player. Items enter through schedule, which attaches a status listener, re-sorts the queue and
 * dispatches an AdScheduledEvent. Each handler first refreshes the comparator's duration, then
 * loads and plays whatever AdTiming reports as due. A played or errored item leaves the queue
 * along with its listener. release unregisters the event handlers and empties the queue.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.api.event.data.AdScheduledEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent
import com.bitmovin.player.api.event.data.RenderFirstFrameEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl

import java.util.ArrayList
import java.util.Collections

internal class AdScheduler(
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService,
    private val playbackService: PlaybackControl,
    private val adLoader: AdLoader,
    private val adPlayer: AdPlayer
) : AdScheduling {
    /**
     * Pre-incremented, so the first AdScheduledEvent carries 1; clear does not reset it.
     */
    private var scheduledCount = 0

    private val scheduledAds: MutableList<ScheduledAdItem> =
        Collections.synchronizedList(ArrayList<ScheduledAdItem>())

    /**
     * Starts with the duration known at construction; onDurationChanged replaces it when events
     * report another one.
     */
    private val scheduleComparator = ScheduleComparator(timeService.duration)

    private val adItemListener = object : AdStatusListener {
        override fun onStatusChanged(adItem: ScheduledAdItem, status: AdStatus) {
            // Only ERROR removes the item; every other status leaves it queued.
            if (status == AdStatus.ERROR) {
                // Item errored: Remove from the queue
                removeScheduledAd(adItem)
            }
        }
    }

    init {
        eventEmitter.addEventListener(TimeChangedEvent::class, this::onTimeChanged)
        eventEmitter.addEventListener(PlaybackFinishedEvent::class, this::onPlaybackFinished)
        eventEmitter.addEventListener(PlayEvent::class, this::onPlay)
        eventEmitter.addEventListener(RenderFirstFrameEvent::class, this::onRenderFirstFrame)
    }

    private fun setDuration(duration: Double) {
        scheduleComparator.setDuration(duration)
        // The ordering depends on the duration, so an order built with the old value may no longer
        // hold.
        Collections.sort(scheduledAds, scheduleComparator)
    }

    private fun removeScheduledAd(adItem: ScheduledAdItem) {
        // Detaching first keeps later status changes of a removed item from calling back into this
        // queue.
        adItem.removeStatusListener(adItemListener)
        scheduledAds.remove(adItem)
    }

    override fun release() {
        eventEmitter.removeEventListener(TimeChangedEvent::class, this::onTimeChanged)
        eventEmitter.removeEventListener(PlaybackFinishedEvent::class, this::onPlaybackFinished)
        eventEmitter.removeEventListener(PlayEvent::class, this::onPlay)
        eventEmitter.removeEventListener(RenderFirstFrameEvent::class, this::onRenderFirstFrame)
        clear()
    }

    private fun onTimeChanged(event: TimeChangedEvent) {
        val duration = timeService.duration
        val time = event.time

        // Returning here keeps a zero duration out of the comparator and skips all loading and
        // playing.
        if (duration == 0.0) return

        onDurationChanged(duration)

        loadDueAds(time, duration)
        playDueAds(time, duration)
    }

    private fun onPlaybackFinished(event: PlaybackFinishedEvent) {
        val duration = timeService.duration

        // The duration stands in for the current time, so the due checks run as if playback sat at
        // the very end.
        loadDueAds(duration, duration)
        playDueAds(duration, duration)
    }

    private fun onPlay(event: PlayEvent) {
        val time = event.time
        val duration = timeService.duration

        if (duration == 0.0) return

        onDurationChanged(duration)

        loadDueAds(time, duration)
        playDueAds(time, duration)
    }

    private fun onRenderFirstFrame(event: RenderFirstFrameEvent) {
        // This event is read without a time, so the position comes from timeService.
        val time = timeService.currentTime
        val duration = timeService.duration

        onDurationChanged(duration)
        loadDueAds(time, duration)

        // Ads load on the first frame either way but play only while content plays; otherwise a
        // later play or time event plays them.
        if (playbackService.isPlaying) {
            playDueAds(time, duration)
        }
    }

    override fun schedule(adItem: ScheduledAdItem) {
        addToQueue(adItem)
    }

    fun clear() {
        scheduledAds.clear()
    }

    private fun onDurationChanged(duration: Double) {
        // Exact comparison of doubles; any difference re-sorts the whole queue.
        if (duration != scheduleComparator.getDuration()) {
            setDuration(duration)
        }
    }

    private fun loadDueAds(currentTime: Double, duration: Double) {
        // A copy, since a load that fails at once drops the item from the queue.
        for (adItem in scheduledAds.toList()) {
            // Only NOT_LOADED items qualify, so an item already loading or loaded is not loaded
            // again by later events.
            if (adItem.status === AdStatus.NOT_LOADED && AdTiming.isInWindow(adItem, currentTime, duration)) {
                adLoader.load(adItem)
            }
        }
    }

    /**
     * Pops ad items from the scheduled ad list that should be played on playback at `currentTime` and forwards them to the AdPlayer.
     */
    private fun playDueAds(currentTime: Double, duration: Double) {
        // Concurrent modification needs to be avoided; therefore, use an explicit iterator.
        var iterator = scheduledAds.iterator()
        while (iterator.hasNext()) {
            val adItem = iterator.next()

            // Removal comes before handing over, so each item reaches adPlayer once and no later
            // event can pick it again.
            if (AdTiming.isPlayable(adItem, currentTime, duration)) {
                adItem.removeStatusListener(adItemListener)
                iterator.remove()

                adPlayer.load(adItem)
            }
        }
    }

    private fun addToQueue(adItem: ScheduledAdItem) {
        adItem.addStatusListener(adItemListener)
        scheduledAds.add(adItem)
        Collections.sort(scheduledAds, scheduleComparator)

        // The count is of all items ever scheduled, not the current queue size.
        eventEmitter.dispatchEvent(AdScheduledEvent(++scheduledCount))
    }
}
