package com.bitmovin.player.model.advertising

/**
 * An ad break that contains a list of [Ad] objects.
 */
interface AdBreak : AdConfiguration {
    /**
     * Unlike Ad.id, a break identifier is never null.
     */
    val id: String
    val scheduleTime: Double
    val ads: List<Ad>
}
