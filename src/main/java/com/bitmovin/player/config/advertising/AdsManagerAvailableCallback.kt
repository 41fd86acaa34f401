package com.bitmovin.player.config.advertising

import com.google.ads.interactivemedia.v3.api.AdsManager

/**
 * Hands the IMA [AdsManager] of a loaded ad to the app.
 */
interface AdsManagerAvailableCallback {
    fun onAdsManagerAvailable(adsManager: AdsManager)
}
