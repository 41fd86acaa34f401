package com.bitmovin.analytics

import com.bitmovin.analytics.enums.PlayerType

/**
 * What the collector sends with every sample: the analytics licence key, the player's key, the
 * player type and the description of the current video and viewer.
 */
class BitmovinAnalyticsConfig(val key: String?, val playerKey: String?) {
    var playerType: PlayerType? = null
    var title: String? = null
    var videoId: String? = null
    var customUserId: String? = null
    var customData1: String? = null
    var customData2: String? = null
}
