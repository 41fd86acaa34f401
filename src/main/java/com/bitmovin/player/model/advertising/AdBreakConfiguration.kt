package com.bitmovin.player.model.advertising

/**
 * An ad break configuration defines an ad tag and its scheduling information.
 */
interface AdBreakConfiguration : AdTagConfiguration {
    /**
     * The identifier of the ad break.
     */
    val id: String

    /**
     * The position when to show the ad.
     */
    val position: String

    /**
     * Whether the ad break can be skipped, or `null` if [skippableAfter] is not set.
     */
    val skippable: Boolean?
        get() {
            // -1.0 marks a break that is never skippable. Any other offset, including 0.0, makes
            // it skippable.
            return if (skippableAfter == null) {
                null
            } else {
                skippableAfter != -1.0
            }
        }

    /**
     * The timeoffset from the ad break start on which it can be skipped.
     */
    val skippableAfter: Double?
}
