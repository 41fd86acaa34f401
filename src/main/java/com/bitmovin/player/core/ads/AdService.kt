package com.bitmovin.player.core.ads

import android.view.ViewGroup
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's ads service: schedules ads and plays them in the ad view group; the player stops it
 * when it is destroyed.
 */
interface AdService : PlayerComponent2 {
    fun scheduleAd(adItem: AdItem)

    fun skipAd()

    fun isAd(): Boolean

    fun setAdViewGroup(adViewGroup: ViewGroup?)
}
