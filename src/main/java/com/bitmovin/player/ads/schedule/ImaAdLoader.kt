/*
 * Loads IMA ads by requesting the tag of the item's current waterfall source through a fresh IMA
 * ads loader. Each request keeps its loader in a list until the SDK answers with an ads manager or
 * an error. Success stores the manager on the item, hands it to the configured callback and then
 * marks the item LOADED. Errors and a missing display container go to the listener set by
 * setListener. Release frees the loaders that are still waiting for an answer.
 */
package com.bitmovin.player.ads.schedule

import android.content.Context
import com.bitmovin.player.api.event.data.AdManifestLoadEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.events.EventEmitter
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * Loads IMA ads: requests the ad tag of the item's current source through the IMA SDK and leaves
 * the ads manager it answers with on the item, which is then LOADED. The app gets the ads manager
 * through the configuration's [com.bitmovin.player.config.advertising.AdsManagerAvailableCallback].
 */
internal class ImaAdLoader(
    private val context: Context,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource,
    private val timeService: TimeService,
    private val adDisplayContainer: AdDisplayContainer?,
) : AdLoader {
    private val sdkFactory = ImaSdkFactory.getInstance()
    /**
     * Holds only the loaders whose request is still waiting, because each loader is removed when
     * its answer or error arrives.
     */
    private val adsLoaders = mutableListOf<AdsLoader>()
    private var listener: AdLoaderListener? = null

    /**
     * Gives IMA the content position in milliseconds, for example 12.5 s of 600 s as 12500 of
     * 600000. It reports the time as not ready while the duration is zero or less.
     */
    private val contentProgressProvider = ContentProgressProvider {
        val duration = timeService.duration
        if (duration <= 0.0) VideoProgressUpdate.VIDEO_TIME_NOT_READY
        else VideoProgressUpdate((timeService.currentTime * 1000).toLong(), (duration * 1000).toLong())
    }

    override fun load(scheduledAdItem: ScheduledAdItem?) {
        // A null item is ignored.
        val item = scheduledAdItem ?: return
        // The status and configuration are set before the container check, so they are set even
        // when the load fails at once.
        item.status = AdStatus.LOADING
        val configuration = DefaultAdConfiguration(item.adItem.replaceContentDuration)
        item.configuration = configuration
        // With no display container the load fails with code 1008 and no IMA loader is created.
        if (adDisplayContainer == null) {
            listener?.onAdLoadError(item, NO_AD_VIEW_GROUP, "No ad view group set for IMA ads", configuration)
            return
        }
        // A new loader per load keeps the listeners of parallel loads apart.
        val adsLoader = sdkFactory.createAdsLoader(context, sdkFactory.createImaSdkSettings(), adDisplayContainer)
        adsLoaders += adsLoader
        adsLoader.addAdErrorListener { event ->
            adsLoaders -= adsLoader
            // The item's status isn't changed here; the listener gets the IMA error code and
            // message.
            listener?.onAdLoadError(item, event.error.errorCodeNumber, event.error.message, configuration)
        }
        adsLoader.addAdsLoadedListener { event ->
            adsLoaders -= adsLoader
            // The manager is stored and handed to the app before the status changes, so status
            // listeners already find it on the item.
            item.adsManager = event.adsManager
            configService.getConfiguration().advertisingConfiguration?.adsManagerAvailableCallback
                ?.onAdsManagerAvailable(event.adsManager)
            item.status = AdStatus.LOADED
        }
        // Dispatched before the request, with the configuration object the item holds.
        eventEmitter.dispatchEvent(AdManifestLoadEvent(configuration))
        adsLoader.requestAds(sdkFactory.createAdsRequest().apply {
            // waterfallingIndex must be a valid index into the item's sources.
            adTagUrl = item.adItem.sources[item.waterfallingIndex].tag
            contentProgressProvider = this@ImaAdLoader.contentProgressProvider
        })
    }

    override fun setListener(adLoaderListener: AdLoaderListener?) {
        listener = adLoaderListener
    }

    /**
     * Only loaders still waiting are released, and the listener is kept.
     */
    override fun release() {
        adsLoaders.forEach { it.release() }
        adsLoaders.clear()
    }

    private companion object {
        const val NO_AD_VIEW_GROUP = 1008
    }
}
