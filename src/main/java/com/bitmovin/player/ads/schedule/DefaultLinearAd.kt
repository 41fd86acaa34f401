package com.bitmovin.player.ads.schedule

import com.bitmovin.player.model.advertising.AdData
import com.bitmovin.player.model.advertising.LinearAd

/**
 * Data class wrapping information about a linear ad from the Advertising API.
 *
 * @property width Width of the ad.
 * @property height Height of the ad.
 * @property duration Duration of the ad.
 * @property isLinear true if the ad is a linear ad, false otherwise.
 * @property id Identifier of the ad, or null if no identifier is available.
 * @property skippableAfter Offset after which the linear ad can be skipped, or null.
 * @property mediaFileUrl URL pointing to the ad media file, or null.
 * @property clickThroughUrl URL the browser should open when the `clickThrough` button is used, or null.
 * @property data Additional data of the ad assigned by the ad server.
 */
data class DefaultLinearAd(
    override val width: Int = 0,
    override val height: Int = 0,
    override val duration: Double,
    override val isLinear: Boolean = true,
    override val id: String? = null,
    override val skippableAfter: Double? = null,
    override val mediaFileUrl: String? = null,
    override val clickThroughUrl: String? = null,
    override val data: AdData? = null,
) : LinearAd
