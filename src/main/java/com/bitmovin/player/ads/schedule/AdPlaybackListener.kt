/*
 * Relays ad playback callbacks for the scheduled ad most recently set to AdEventSender, and tells
 * the playback controller when the sender accepted a start or finish. onPlay ignores the call
 * until setScheduledAd has supplied an ad, and quartile and ended callbacks do nothing while the
 * sender has no pending start.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.VideoAdPlayer
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.advertising.AdQuartile
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo

// Forwards ad playback callbacks of the current scheduled ad to the ad event sender
internal class AdPlaybackListener(
    private val adPlayer: AdPlaybackController,
    private val bitmovinVideoAdPlayer: VideoAdPlayer,
    private val adEventSender: AdEventSender
) : AdPlaybackAdapter(), ScheduledAdReceiver {

    private var currentAd: ScheduledAdItem? = null

    override fun onQuartile(quartile: AdQuartile) {
        adEventSender.tryQuartile(quartile)
    }

    override fun onEnded(adMediaInfo: AdMediaInfo?) {
        if (adEventSender.tryFinishAd(currentAd)) {
            adPlayer.onAdFinished()
        }
    }

    override fun onPlay(adMediaInfo: AdMediaInfo?) {
        if (currentAd == null) {
            return
        }

        // False means an ad or break was already active, so the controller is not told of a second
        // start.
        if (adEventSender.startAd(bitmovinVideoAdPlayer.currentTime, bitmovinVideoAdPlayer.duration, currentAd)) {
            adPlayer.onAdStarted()
        }
    }

    override fun onSourceItem(sourceItem: SourceItem) {
        currentAd?.applySourceItem(sourceItem)
    }

    override fun setScheduledAd(scheduledAd: ScheduledAdItem?) {
        currentAd = scheduledAd
    }
}
