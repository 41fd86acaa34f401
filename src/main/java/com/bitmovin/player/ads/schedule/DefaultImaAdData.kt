package com.bitmovin.player.ads.schedule

import com.bitmovin.player.model.advertising.AdPricing
import com.bitmovin.player.model.advertising.AdSurvey
import com.bitmovin.player.model.advertising.AdSystem
import com.bitmovin.player.model.advertising.Advertiser
import com.bitmovin.player.model.advertising.Creative
import com.bitmovin.player.model.advertising.MediaFileDeliveryType
import com.bitmovin.player.model.advertising.ima.ImaAdData

/**
 * Data class which holds information of IMA ads.
 *
 * @property creative Metadata for the creative used for the ad.
 * @property mediaFileId Identifier for the IMA ad's media file.
 * @property delivery The type of delivery used for the ad.
 * @property codec The codec required for executing the ad.
 * @property minSuggestedDuration The smallest recommended duration to display the ad.
 * @property survey Wrapper block wrapping the metadata of the survey for the ad creative.
 * @property bitrate Bitrate value for the media file.
 * @property minBitrate For variable bitrate, the minimum bitrate.
 * @property maxBitrate For variable bitrate, the maximum bitrate.
 */
data class DefaultImaAdData(
    override val adTitle: String? = null,
    override val adSystem: AdSystem? = null,
    override val wrapperAdIds: Array<String> = emptyArray(),
    override val adDescription: String? = null,
    override val advertiser: Advertiser? = null,
    override val apiFramework: String? = null,
    override val creative: Creative? = null,
    override val mediaFileId: String? = null,
    override val delivery: MediaFileDeliveryType? = null,
    override val codec: String? = null,
    override val minSuggestedDuration: Double? = null,
    override val pricing: AdPricing? = null,
    override val survey: AdSurvey? = null,
    override val mimeType: String? = null,
    override val bitrate: Int? = null,
    override val minBitrate: Int? = null,
    override val maxBitrate: Int? = null,
    override val dealId: String? = null,
    override val traffickingParameters: String? = null,
) : ImaAdData {

    // Equality and hash are based on every field, the wrapper ad ids compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The class check above makes this cast always succeed.
        other as DefaultImaAdData

        // Arrays compare by reference under `==`, so `contentEquals` is needed for two separately
        // built id arrays to match.
        if (!wrapperAdIds.contentEquals(other.wrapperAdIds)) return false

        return otherFields() == other.otherFields()
    }

    override fun hashCode(): Int {
        // This must stay in step with `equals`. A field added there has to be added here too, or
        // equal objects could land in different hash buckets.
        return 31 * wrapperAdIds.contentHashCode() + otherFields().hashCode()
    }

    // The fields besides the wrapper ad ids, which compare by value.
    private fun otherFields() = listOf(adTitle, adSystem, adDescription, advertiser, apiFramework, creative, mediaFileId,
        delivery, codec, minSuggestedDuration, pricing, survey, mimeType, bitrate, minBitrate, maxBitrate, dealId,
        traffickingParameters)
}
