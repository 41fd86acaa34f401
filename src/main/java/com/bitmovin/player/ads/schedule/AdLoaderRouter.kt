package com.bitmovin.player.ads.schedule

import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.model.advertising.AdConfiguration

/**
 * This [AdLoader] implementation routes the loading of an [AdItem] to an [AdLoader]
 * registered for its [AdSourceType].
 */
internal class AdLoaderRouter(private val loaders: Map<AdSourceType, AdLoader>) : AdLoader {

    private var listener: AdLoaderListener? = null

    /**
     * Shared by every registered loader, so all load errors pass through the router before
     * reaching the outer listener.
     */
    private val loaderListener = object : AdLoaderListener {
        override fun onAdLoadError(
            scheduledAdItem: ScheduledAdItem?,
            errorCode: Int,
            msg: String?,
            adConfiguration: AdConfiguration?,
        ) {
            when {
                // If we fail to load an ad but its waterfall can provide more, try that before sending
                // a failed event.
                scheduledAdItem != null && scheduledAdItem.canWaterfall() -> {
                    // Reads the tag at the current waterfallingIndex, the source whose load just
                    // failed.
                    getLogger().debug("failed to load ad, try waterfalling: ${scheduledAdItem.adItem.sources[scheduledAdItem.waterfallingIndex].tag}")
                    // Reset so the item can be loaded again from the next source; load re-resolves
                    // the loader from the index, so a source of another type goes to its own loader.
                    scheduledAdItem.status = AdStatus.NOT_LOADED
                    scheduledAdItem.waterfallingIndex += 1
                    load(scheduledAdItem)
                }
                else -> {
                    // With a null item there is no status to mark, but the error is still
                    // forwarded.
                    scheduledAdItem?.status = AdStatus.ERROR
                    // Null after release, so errors that arrive later are dropped.
                    listener?.onAdLoadError(scheduledAdItem, errorCode, msg, adConfiguration)
                }
            }
        }
    }

    init {
        // Loaders only ever report to loaderListener; setListener below never reaches them.
        loaders.values.forEach { it.setListener(loaderListener) }
    }

    override fun setListener(adLoaderListener: AdLoaderListener?) {
        listener = adLoaderListener
    }

    override fun load(scheduledAdItem: ScheduledAdItem?) {
        // A null item is ignored without any error callback.
        if (scheduledAdItem == null) {
            return
        }

        val loader = loaders[getAdSourceType(scheduledAdItem)]
        if (loader != null) {
            loader.load(scheduledAdItem)
        } else {
            // Only logged: no error is reported and the item's status stays unchanged.
            getLogger().error("no ad loader registered for ad type ${getAdSourceType(scheduledAdItem)}")
        }
    }

    override fun release() {
        loaders.values.forEach { it.release() }
        listener = null
    }
}
