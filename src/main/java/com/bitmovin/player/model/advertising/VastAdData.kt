/*
 * Extends the general ad data with read-only VAST details about the ad, its chosen media file and
 * its creative, nearly all of them nullable.
 */
package com.bitmovin.player.model.advertising

interface VastAdData : AdData {
    /**
     * Unlike the other properties this array is non-null, so an ad without wrappers needs an empty
     * array.
     */
    val wrapperAdIds: Array<String>
    val advertiser: Advertiser?
    val adSystem: AdSystem?
    val adTitle: String?
    val adDescription: String?
    val delivery: MediaFileDeliveryType?
    val apiFramework: String?
    val codec: String?
    val mediaFileId: String?
    val minSuggestedDuration: Double?
    val creative: Creative?
    val pricing: AdPricing?
    val survey: AdSurvey?
}
