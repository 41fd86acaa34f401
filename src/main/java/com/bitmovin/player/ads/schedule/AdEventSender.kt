package com.bitmovin.player.ads.schedule

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent
import com.bitmovin.player.api.event.data.AdBreakStartedEvent
import com.bitmovin.player.api.event.data.AdClickedEvent
import com.bitmovin.player.api.event.data.AdErrorEvent
import com.bitmovin.player.api.event.data.AdFinishedEvent
import com.bitmovin.player.api.event.data.AdQuartileEvent
import com.bitmovin.player.api.event.data.AdSkippedEvent
import com.bitmovin.player.api.event.data.AdStartedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.takeIfRunning
import com.bitmovin.player.model.advertising.AdBreak
import com.bitmovin.player.model.advertising.AdQuartile
import com.bitmovin.player.model.advertising.LinearAd

/**
 * Tracks NONE -> AD_BREAK -> AD so each start, finish and quartile event fits the current state,
 * and sends nothing while the emitter is not running.
 */
internal open class AdEventSender(
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService
) {

    private enum class AdState { NONE, AD_BREAK, AD }

    private var adState = AdState.NONE
    /**
     * Counts starts reported through startAd that requestAdStart has not yet consumed; the end of
     * the break drops them. While it is zero, tryFinishAd and tryQuartile do nothing.
     */
    private var pendingAdStarts = 0

    fun onAdClicked(clickthroughUrl: String?) {
        takeIfRunning(eventEmitter)?.dispatchEvent(AdClickedEvent(clickthroughUrl))
    }

    @Synchronized
    fun onAdSkipped(scheduledAd: ScheduledAdItem?) {
        // A skip drops back to AD_BREAK, so later finishAd and onQuartile calls for the skipped ad
        // are ignored.
        adState = AdState.AD_BREAK
        takeIfRunning(eventEmitter)?.dispatchEvent(AdSkippedEvent(scheduledAd?.ad))
    }

    // Starts an ad only while no ad break is active
    @Synchronized
    fun startAd(currentTime: Double, adDuration: Double, scheduledAd: ScheduledAdItem?): Boolean {
        if (adState != AdState.NONE) {
            return false
        }

        // Lets the matching requestAdStart return early instead of sending a second
        // AdStartedEvent.
        pendingAdStarts += 1
        beginAd(currentTime, adDuration, scheduledAd)
        return true
    }

    @Synchronized
    fun onAdError(errorEvent: AdErrorEvent) {
        // An error ends the ad but keeps the break open, so onAdBreakFinished still dispatches.
        adState = AdState.AD_BREAK
        takeIfRunning(eventEmitter)?.dispatchEvent(errorEvent)
    }

    @Synchronized
    fun onAdBreakStarted(adBreak: AdBreak?) {
        adState = AdState.AD_BREAK
        takeIfRunning(eventEmitter)?.dispatchEvent(AdBreakStartedEvent(adBreak))
    }

    @Synchronized
    fun onAdBreakFinished(adBreak: AdBreak?) {
        // no active ad break
        if (adState == AdState.NONE) {
            return
        }

        adState = AdState.NONE
        pendingAdStarts = 0
        takeIfRunning(eventEmitter)?.dispatchEvent(AdBreakFinishedEvent(adBreak))
    }

    // Send the start ad event but only if the ad player didn't do it before.
    @Synchronized
    fun requestAdStart(currentTime: Double, adDuration: Double, scheduledAd: ScheduledAdItem?) {
        // The playback listener already reported the start of this ad break
        if (pendingAdStarts > 0) {
            // Consumes the reported start, so a later requestAdStart of the break starts its ad.
            pendingAdStarts -= 1
            return
        }
        beginAd(currentTime, adDuration, scheduledAd)
    }

    // Send the finished ad event but only if the ad player didn't do it before.
    @Synchronized
    fun tryFinishAd(scheduledAd: ScheduledAdItem?): Boolean {
        // No start was reported through startAd, so this returns false and the caller must not
        // report a finish.
        if (pendingAdStarts == 0) {
            return false
        }

        finishAd(scheduledAd)
        return true
    }

    // Send the finished ad event if there is an active ad
    @Synchronized
    fun finishAd(scheduledAd: ScheduledAdItem?) {
        // After the first finish the state is AD_BREAK, so only one AdFinishedEvent is sent per
        // ad.
        if (adState != AdState.AD) {
            return
        }

        adState = AdState.AD_BREAK
        takeIfRunning(eventEmitter)?.dispatchEvent(AdFinishedEvent(scheduledAd?.ad))
    }

    // Send the quartile event but only if the ad player didn't do it before.
    @Synchronized
    fun tryQuartile(quartile: AdQuartile): Boolean {
        if (pendingAdStarts == 0) {
            return false
        }

        onQuartile(quartile)
        return true
    }

    // Send the quartile event if there is an active ad
    @Synchronized
    fun onQuartile(quartile: AdQuartile) {
        // no active ad
        if (adState != AdState.AD) {
            return
        }

        takeIfRunning(eventEmitter)?.dispatchEvent(AdQuartileEvent(quartile))
    }

    /**
     * Called only from synchronized methods, so it runs under the same lock.
     */
    private fun beginAd(currentTime: Double, adDuration: Double, scheduledAd: ScheduledAdItem?) {
        // open an ad break first if none is active
        if (adState == AdState.NONE) {
            // Opens the break first so AdBreakStartedEvent always precedes AdStartedEvent.
            scheduledAd?.let { it.adBreak = DefaultAdBreak(it, takeIfRunning(timeService)?.duration ?: 0.0) }
            onAdBreakStarted(scheduledAd?.adBreak)
        }

        // The state becomes AD even when scheduledAd is null, although no AdStartedEvent is sent
        // then.
        adState = AdState.AD
        val adStartedEvent = scheduledAd?.let {
            // Falls back to 0.0 when the time service is not running, and that value is passed to
            // resolveTimeOffset.
            val mediaDuration = takeIfRunning(timeService)?.duration ?: 0.0
            val startTime = scheduledAd.resolveTimeOffset(mediaDuration)
            val adPosition = scheduledAd.adItem.position

            AdStartedEvent(
                AdSourceType.IMA,
                null,
                0,
                adDuration,
                startTime,
                adPosition,
                (scheduledAd.ad as? LinearAd)?.skippableAfter ?: -1.0,
                scheduledAd.ad
            )
        }

        if (adStartedEvent == null) {
            return
        }

        takeIfRunning(eventEmitter)?.dispatchEvent(adStartedEvent)
    }
}
