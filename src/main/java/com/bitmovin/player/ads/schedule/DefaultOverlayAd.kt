package com.bitmovin.player.ads.schedule

import com.bitmovin.player.model.advertising.AdData
import com.bitmovin.player.model.advertising.OverlayAd

/**
 * Data class wrapping information about a non-linear ad from the Advertising API.
 *
 * @property width Width of the ad.
 * @property height Height of the ad.
 * @property isLinear true if the ad is a linear ad, false otherwise.
 * @property id Identifier of the ad, or null if no identifier is available.
 * @property mediaFileUrl URL pointing to the ad media file, or null.
 * @property clickThroughUrl URL the browser should open when the `clickThrough` button is used, or null.
 * @property data Additional data of the ad assigned by the ad server.
 */
data class DefaultOverlayAd(
    override val width: Int = 0,
    override val height: Int = 0,
    override val isLinear: Boolean = false,
    override val id: String? = null,
    override val mediaFileUrl: String? = null,
    override val clickThroughUrl: String? = null,
    override val data: AdData? = null,
) : OverlayAd
