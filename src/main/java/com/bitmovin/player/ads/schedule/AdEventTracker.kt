/*
 * Emits progressive ad-break events for one scheduled ad at a time, with a single flag deciding
 * whether quartile and finish events still go out. startAdBreak attaches a new DefaultAdBreak to
 * the item, dispatches break-started then ad-started, and sets the flag; finishAdBreak dispatches
 * the ad's end, then break-finished, and clears it. All three entry points lock on the instance,
 * so a quartile cannot land between these paired events. Calling finishAdBreak before
 * startAdBreak, or twice, emits nothing.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.VideoAdPlayer
import com.bitmovin.player.api.event.data.AdBreakFinishedEvent
import com.bitmovin.player.api.event.data.AdBreakStartedEvent
import com.bitmovin.player.api.event.data.AdFinishedEvent
import com.bitmovin.player.api.event.data.AdQuartileEvent
import com.bitmovin.player.api.event.data.AdSkippedEvent
import com.bitmovin.player.api.event.data.AdStartedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.model.advertising.AdQuartile

/**
 * Tracks the start and finish of a Ad break and all contained Ads.
 */
internal class AdEventTracker(
    private val adPlayer: VideoAdPlayer,
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService
) : AdPlaybackAdapter() {

    /**
     * Set only after both start events are dispatched and cleared only after both finish events,
     * so quartiles outside that window are dropped.
     */
    private var adBreakActive = false

    override fun onQuartile(quartile: AdQuartile) {
        synchronized(this) {
            super.onQuartile(quartile)
            if (adBreakActive) {
                eventEmitter.dispatchEvent(AdQuartileEvent(quartile))
            }
        }
    }

    fun finishAdBreak(scheduledAdItem: ScheduledAdItem, skipped: Boolean = false) {
        synchronized(this) {
            // An inactive break makes the call a no-op, so a repeated finish for the same item
            // sends no second pair of events.
            if (!adBreakActive) return

            // AdFinishedEvent, or AdSkippedEvent for a skipped ad, is always sent before
            // AdBreakFinishedEvent.
            eventEmitter.dispatchEvent(if (skipped) AdSkippedEvent(scheduledAdItem.ad) else AdFinishedEvent(scheduledAdItem.ad))
            eventEmitter.dispatchEvent(AdBreakFinishedEvent(scheduledAdItem.adBreak))
            adBreakActive = false
        }
    }

    fun startAdBreak(scheduledAdItem: ScheduledAdItem) {
        synchronized(this) {
            // Read once and used both to resolve the item's time offset and to build its ad break,
            // so the two agree.
            val mediaDuration = timeService.duration
            val startTime = scheduledAdItem.resolveTimeOffset(mediaDuration)
            val adPosition = scheduledAdItem.adItem.position
            // Stored on the item before dispatch, so finishAdBreak later reports this same break
            // object.
            scheduledAdItem.adBreak = DefaultAdBreak(scheduledAdItem, mediaDuration)
            eventEmitter.dispatchEvent(AdBreakStartedEvent(scheduledAdItem.adBreak))
            // The ad duration is taken from the ad player at this moment, and 0.0 is passed as the
            // skip offset for every progressive ad.
            eventEmitter.dispatchEvent(
                AdStartedEvent(
                    AdSourceType.PROGRESSIVE,
                    scheduledAdItem.ad?.clickThroughUrl,
                    0,
                    adPlayer.duration,
                    startTime,
                    adPosition,
                    0.0,
                    scheduledAdItem.ad
                )
            )
            adBreakActive = true
        }
    }
}
