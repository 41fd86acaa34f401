package com.bitmovin.player.model.advertising

/**
 * Common configuration of an ad.
 */
interface AdConfiguration {
    /**
     * The duration of the replaced content.
     */
    val replaceContentDuration: Double?
}
