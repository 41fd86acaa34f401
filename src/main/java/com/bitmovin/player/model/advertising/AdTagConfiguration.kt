package com.bitmovin.player.model.advertising

/**
 * A generic ad tag configuration.
 */
interface AdTagConfiguration : AdConfiguration {
    val tag: AdTag
    /**
     * Non-null array of tags besides the primary tag.
     */
    val fallbackTags: Array<AdTag>
}
