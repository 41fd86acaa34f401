package com.bitmovin.player.model.advertising

/**
 * An ad tag: the URL of an ad manifest and its type.
 */
data class AdTag(val url: String, val type: AdTagType = AdTagType.UNKNOWN)
