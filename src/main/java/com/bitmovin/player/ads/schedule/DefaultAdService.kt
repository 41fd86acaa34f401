/*
 * Runs the player's ads while the component runs, scheduling the configured advertising schedule
 * on each source load and items passed to scheduleAd. The ad machinery is built once, on the first
 * scheduled item, and reuses the ad view group set at that moment. Stop tears the machinery down
 * and drops it, so a later start builds it again on the next item. Changing the ad view group
 * moves the ad surface between the old and new parents once the machinery exists.
 */
package com.bitmovin.player.ads.schedule

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import com.bitmovin.player.VideoAdPlayer
import com.bitmovin.player.api.event.data.AdErrorEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.ads.AdService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.model.advertising.AdConfiguration
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

/**
 * The player's ads: on each source load it schedules the ads of the configuration's advertising
 * schedule, and those of [scheduleAd] at once. The ad player, loaders and scheduler are built with
 * the first ad, in the ad view group set by then.
 */
internal class DefaultAdService(
    private val context: Context,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource,
    private val timeService: TimeService,
    private val playbackControl: PlaybackControl,
    private val mainHandler: Handler,
) : PlayerComponent(), AdService {
    /**
     * Read when the machinery is built and used as the old parent when the surface is moved.
     */
    private var adViewGroup: ViewGroup? = null
    /**
     * Null until the first item is scheduled while running, and set back to null on stop.
     */
    private var ads: Ads? = null

    /**
     * The ad system of one player: the [VideoAdPlayer] on its surface, the loaders and players of
     * each ad type and the scheduler that joins them.
     */
    private inner class Ads {
        /**
         * Built first, because the surface, both ad players and the IMA display container all use
         * it.
         */
        val videoAdPlayer = VideoAdPlayer(context)
        val surface = AdSurfaceContainer(context, videoAdPlayer, adViewGroup)
        val adPlayer = AdPlayerRouter(mapOf(
            AdSourceType.IMA to createAdPlayerController(videoAdPlayer, eventEmitter, timeService, playbackControl),
            AdSourceType.PROGRESSIVE to
                createAdPlaybackHandler(videoAdPlayer, eventEmitter, timeService, playbackControl, mainHandler),
        ))
        /**
         * Without an ad view group at build time the IMA loader gets no display container, so each
         * IMA load it gets fails with its own error.
         */
        val adLoader = AdLoaderRouter(mapOf(
            AdSourceType.IMA to createAdLoader(context, eventEmitter, configService, timeService,
                adViewGroup?.let { ImaSdkFactory.createAdDisplayContainer(it, videoAdPlayer) }),
            AdSourceType.PROGRESSIVE to createDefaultAdLoader(),
        )).apply {
            // Load errors from either loader reach the app only as an AdErrorEvent with the
            // loader's code and message.
            setListener(object : AdLoaderListener {
                override fun onAdLoadError(scheduledAdItem: ScheduledAdItem?, errorCode: Int, msg: String?, adConfiguration: AdConfiguration?) =
                    eventEmitter.dispatchEvent(AdErrorEvent(errorCode, msg))
            })
        }
        val scheduler = AdScheduler(eventEmitter, timeService, playbackControl, adLoader, adPlayer)

        /**
         * Releases in reverse order of construction: the scheduler first, since it holds the
         * loader and player, and the video ad player last, since the others use it.
         */
        fun release() {
            scheduler.release()
            adLoader.release()
            adPlayer.release()
            surface.releaseListeners()
            surface.moveContainer(oldParent = adViewGroup)
            videoAdPlayer.release()
        }
    }

    override fun start() {
        super.start()
        // Each SourceLoadedEvent schedules the whole configured schedule again, so loading a
        // source twice schedules its ads twice.
        eventEmitter.addEventListener(SourceLoadedEvent::class, ::onSourceLoaded)
    }

    override fun stop() {
        eventEmitter.removeEventListener(SourceLoadedEvent::class, ::onSourceLoaded)
        // Dropping the machinery after release means the next scheduled item builds it anew with
        // the current ad view group.
        ads?.release()
        ads = null
        super.stop()
    }

    private fun onSourceLoaded(event: SourceLoadedEvent) {
        // Does nothing when there is no advertising configuration or no schedule.
        configService.getConfiguration().advertisingConfiguration?.schedule?.forEach { scheduleAd(it) }
    }

    /**
     * Builds the machinery on first use and keeps it for later calls.
     */
    private fun ads(): Ads = ads ?: Ads().also { ads = it }

    override fun scheduleAd(adItem: AdItem) {
        // When the component isn't running the item is dropped, and no machinery is built for it.
        if (!isRunning) return
        ads().scheduler.schedule(ScheduledAdItem(adItem))
    }

    override fun skipAd() {
        // Does nothing before the first ad has been scheduled.
        ads?.adPlayer?.stop()
    }

    override fun isAd(): Boolean = ads?.adPlayer?.isAd() ?: false

    override fun setAdViewGroup(adViewGroup: ViewGroup?) {
        // The old parent is kept so that the surface can be moved from it to the new one.
        val old = this.adViewGroup
        this.adViewGroup = adViewGroup
        ads?.surface?.moveContainer(old, adViewGroup)
    }
}
