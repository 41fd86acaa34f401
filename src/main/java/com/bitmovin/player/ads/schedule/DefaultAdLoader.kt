/*
 * Loads an ad item synchronously: marks it LOADING, attaches a DefaultAdConfiguration from its
 * replaceContentDuration, routes its errors to this loader's listener, then marks it LOADED. A
 * null item is ignored.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.api.event.listener.OnErrorListener

internal class DefaultAdLoader() : AdLoader {

    private var listener: AdLoaderListener? = null

    @Synchronized
    override fun load(adItem: ScheduledAdItem?) {
        if (adItem == null) {
            return
        }

        adItem.setStatus(AdStatus.LOADING)
        adItem.configuration = DefaultAdConfiguration(adItem.adItem.replaceContentDuration)

        adItem.onErrorListener = OnErrorListener {
            // The listener is read when the error fires, so one set after loading still receives
            // it.
            listener?.onAdLoadError(adItem, it.code, it.message, adItem.configuration)
        }

        // Loading completes synchronously
        adItem.setStatus(AdStatus.LOADED)
    }

    override fun release() {
        // Nothing to release
    }

    override fun setListener(listener: AdLoaderListener?) {
        this.listener = listener
    }
}
