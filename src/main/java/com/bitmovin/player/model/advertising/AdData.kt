package com.bitmovin.player.model.advertising

/**
 * Additional data of an ad.
 */
interface AdData {
    /**
     * Each field may be absent independently, including either bitrate bound.
     */
    val mimeType: String?
    val maxBitrate: Int?
    val minBitrate: Int?
    val bitrate: Int?
}
