/*
 * Scales by 1000 both ways, keeping fractions only in seconds.
 */
package com.bitmovin.player.util

/**
 * Conversions between milliseconds and seconds.
 */
object TimeUtils {
    @JvmStatic
    fun toSeconds(milliseconds: Long): Double = milliseconds / 1000.0

    /**
     * Truncates toward zero: 1.9999 s gives 1999 ms.
     */
    @JvmStatic
    fun toMillis(seconds: Double): Long = (seconds * 1000).toLong()
}
