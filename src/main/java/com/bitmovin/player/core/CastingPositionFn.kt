package com.bitmovin.player.core

/**
 * A positive time shift value is a point in time (UNIX seconds); the receiver takes an offset from
 * the live edge, which is never positive.
 */
internal object CastingPositionFn {
    fun toCastPosition(time: Double): Double = (time - System.currentTimeMillis() / 1000.0).coerceAtMost(0.0)
}
