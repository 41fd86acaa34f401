package com.bitmovin.player.model.advertising

/**
 * An enum to describe the type of an ad tag.
 */
enum class AdTagType(val type: String) {
    UNKNOWN("unknown"),
    VAST("vast"),
    VMAP("vmap");

    /**
     * Returns the lowercase string, so VAST prints "vast", not the constant name.
     */
    override fun toString() = type
}
