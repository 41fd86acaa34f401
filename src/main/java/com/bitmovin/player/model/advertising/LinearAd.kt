package com.bitmovin.player.model.advertising

/**
 * A linear advertisement to be shown in an ad break.
 */
interface LinearAd : Ad {
    /**
     * The duration of the advertisement.
     */
    val duration: Double

    /**
     * Whether the ad can be skipped, which is the case when [skippableAfter] is set.
     */
    val skippable: Boolean
        get() = skippableAfter != null

    /**
     * Any non-null value, even -1.0, makes skippable true, unlike AdBreakConfiguration.
     */
    val skippableAfter: Double?
}
