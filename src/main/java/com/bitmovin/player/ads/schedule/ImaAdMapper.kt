/*
 * Converts an IMA ad into the player's own ad model. A linear ad becomes a DefaultLinearAd with
 * duration and skip offset, and any other ad becomes a DefaultOverlayAd. Both take their media URL
 * and delivery type from the optional source item, and their click-through URL from a field read
 * by reflection.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.advertising.Ad
import com.bitmovin.player.model.advertising.AdSurvey
import com.bitmovin.player.model.advertising.AdSystem
import com.bitmovin.player.model.advertising.Advertiser
import com.bitmovin.player.model.advertising.Creative
import com.bitmovin.player.model.advertising.MediaFileDeliveryType
import com.bitmovin.player.model.advertising.UniversalAdId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import com.google.ads.interactivemedia.v3.api.Ad as ImaAd

private val logger: Logger by lazy { LoggerFactory.getLogger(ImaAdLoader::class.java) }

internal fun toAd(ad: ImaAd, sourceItem: SourceItem?): Ad = toAdModel(ad, sourceItem)

private fun toAdModel(imaAd: ImaAd, sourceItem: SourceItem?): Ad =
    if (imaAd.isLinear) toLinearAd(imaAd, sourceItem) else toNonLinearAd(imaAd, sourceItem)

private fun toLinearAd(imaAd: ImaAd, sourceItem: SourceItem?): DefaultLinearAd {
    val id = imaAd.adId
    val width = imaAd.vastMediaWidth
    val height = imaAd.vastMediaHeight
    val duration = imaAd.duration
    // A skip offset of exactly -1.0 becomes null, so skippableAfter is unset; any other value, for
    // example 5.0, passes through unchanged.
    val skipOffset = if (imaAd.skipTimeOffset == -1.0) null else imaAd.skipTimeOffset
    // Null when there is no sourceItem or its type has no matching source.
    val sourceUrl = sourceItem?.getSourceUrl()
    val clickThroughUrl = extractClickThroughUrl(imaAd)
    val adMetadata = imaAd.toAdMetadata(sourceItem)

    return DefaultLinearAd(
        width = width,
        height = height,
        duration = duration,
        id = id,
        skippableAfter = skipOffset,
        mediaFileUrl = sourceUrl,
        clickThroughUrl = clickThroughUrl,
        data = adMetadata,
    )
}

private fun toNonLinearAd(imaAd: ImaAd, sourceItem: SourceItem?): DefaultOverlayAd {
    val id = imaAd.adId
    // Overlay ads use the ad's own width and height rather than the VAST media dimensions.
    val width = imaAd.width
    val height = imaAd.height
    val sourceUrl = sourceItem?.getSourceUrl()
    val clickThroughUrl = extractClickThroughUrl(imaAd)
    val adMetadata = imaAd.toAdMetadata(sourceItem)

    return DefaultOverlayAd(
        width = width,
        height = height,
        id = id,
        mediaFileUrl = sourceUrl,
        clickThroughUrl = clickThroughUrl,
        data = adMetadata,
    )
}

/**
 * Builds the metadata shared by both ad kinds. Advertiser, Creative and AdSurvey objects are
 * always created, whatever their inner values, while adSystem and delivery stay null when their
 * inputs are null.
 */
private fun ImaAd.toAdMetadata(sourceItem: SourceItem?) = DefaultImaAdData(
    adTitle = title,
    adSystem = adSystem?.let { AdSystem(it, null) },
    mimeType = contentType,
    bitrate = vastMediaBitrate,
    wrapperAdIds = adWrapperIds,
    adDescription = description,
    advertiser = Advertiser(advertiserName, null),
    creative = Creative(
        id = creativeId,
        adId = creativeAdId,
        universalAdId = UniversalAdId(
            idRegistry = universalAdIdRegistry,
            value = universalAdIdValue,
        ),
    ),
    delivery = sourceItem?.getDeliveryType(),
    survey = AdSurvey(surveyUrl, null),
    dealId = dealId,
    traffickingParameters = traffickingParameters,
)

/**
 * Looks up the field only on the ad's concrete class, not on its superclasses. A missing field, or
 * a null or non-String value failing the cast, throws; any exception is logged at debug level and
 * yields null.
 */
private fun extractClickThroughUrl(imaAd: ImaAd) = try {
    val field = imaAd.javaClass.getDeclaredField("clickThroughUrl")
    field.isAccessible = true
    field.get(imaAd) as String
} catch (e: Exception) {
    logger.debug("Couldn't extract `clickThroughUrl` from IMA ad.")
    null
}

/**
 * Progressive items use their first progressive source; an empty or null list, or an unlisted
 * type, gives null.
 */
private fun SourceItem.getSourceUrl(): String? {
    return when (this.type) {
        MediaSourceType.HLS -> hlsSource?.url
        MediaSourceType.DASH -> dashSource?.url
        MediaSourceType.SMOOTH -> smoothSource?.url
        MediaSourceType.PROGRESSIVE -> progressiveSources?.getOrNull(0)?.url
        else -> null
    }
}

/**
 * Only PROGRESSIVE counts as progressive delivery; every other type, unknown ones included, is
 * reported as streaming.
 */
private fun SourceItem.getDeliveryType(): MediaFileDeliveryType {
    return if (type == MediaSourceType.PROGRESSIVE) MediaFileDeliveryType.PROGRESSIVE
        else MediaFileDeliveryType.STREAMING
}
