package com.bitmovin.player.model.advertising

/**
 * How the media file of an ad is delivered (VAST delivery type).
 */
enum class MediaFileDeliveryType {
    PROGRESSIVE,
    STREAMING
}
