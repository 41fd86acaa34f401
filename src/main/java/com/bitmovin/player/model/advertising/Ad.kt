package com.bitmovin.player.model.advertising

/**
 * An advertisement to be shown in an ad break.
 */
interface Ad {
    /**
     * Only height, width and isLinear are guaranteed; the rest may be null.
     */
    val id: String?
    val height: Int
    val width: Int
    val mediaFileUrl: String?
    val clickThroughUrl: String?
    val isLinear: Boolean
    val data: AdData?
}
