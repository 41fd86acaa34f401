package com.bitmovin.player.util.track

object CastUtils {
    /** Null-safe equality of two track ids. */
    @JvmStatic
    fun areEqual(first: String?, second: String?): Boolean = first == second
}
